/*
 * Renders one football match as a card: the constructor inflates the child views, and setMatch
 * fills them from a Fixture and picks one of two layouts. If the fixture has events, it shows a
 * finished match with score, cards, possession, goalscorers, the vote bar and the user's own pick.
 * Otherwise it shows an upcoming match with venue, TV, tickets, either the three prediction
 * buttons or the vote bar, and a live MatchCountdown. onDraw paints the card background and, for
 * results only, a coloured corner triangle chosen by the stored result letter. The countdown is
 * cancelled on each rebind and on detach, and restarted on attach; button clicks are passed to the
 * PredictionListener set through setCustomEventListener.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Meant to be bound again and again with different fixtures, so setMatch sets the visibility of
 * every section it controls on each call rather than relying on the inflated defaults.
 */
public class MatchBox extends LinearLayout {
    /**
     * Kept for loading drawables, creating the countdown TextViews and launching browser intents
     * from click handlers.
     */
    private Context context;
    /**
     * First part of fixture.dateTime with all spaces removed; the value "{nil}" means no kickoff
     * date is known, and it also suppresses the countdown later in setMatch.
     */
    String dateKey = "";
    TextView dateView;
    TextView team1View;
    TextView team2View;
    TextView scoreView;
    TextView tvView;
    TextView goalsLabel;
    TextView possessionLabel;
    TextView cardsLabel;
    TextView typeView;
    TextView predictionLabel;
    TextView possessionLeftText;
    TextView possessionRightText;
    RoundPerc possessionRing;
    TextView yellowCardLeft;
    TextView yellowCardRight;
    TextView redCardLeft;
    TextView redCardRight;
    TextView extraText;
    TextView venueText;
    LinearLayout venueLayout;
    ImageButton venueMapButton;
    TextView yourPredictionLabel;
    TextView yourPredictionText;
    TextViewGoal homeGoals;
    TextViewGoal awayGoals;
    LinearLayout goalsLayout;
    LinearLayout possessionLayout;
    LinearLayout cardsLayout;
    LinearLayout yourPredictionLayout;
    LinearLayout timerLayout;
    Button videoButton;
    Button preWinButton;
    Button preDrawButton;
    Button preLoseButton;
    Button ticketsButton;
    PredictionBar predictionBar;
    ImageView yourPredictionTick;
    TextView daysText;
    TextView hoursText;
    TextView minutesText;
    int padding;
    float density;
    float scaledDensity;
    /**
     * At most one timer runs per card; it is cancelled and nulled before each rebind and on
     * detach, and the null value is what lets onAttachedToWindow start a fresh one.
     */
    MatchCountdown countdown;
    /**
     * Kept after setMatch so onAttachedToWindow can recompute the remaining time and restart the
     * timer without reparsing the fixture.
     */
    Countdown timeToMatch;
    Paint paint;
    /**
     * True only for fixtures with events; it selects the onDraw branch with the corner triangle
     * and stops onAttachedToWindow from starting a countdown.
     */
    boolean showResult = false;
    /**
     * ARGB stroke colour for the card border, drawn only in light mode.
     */
    int borderColor = 0xFFE1E1E1;
    /**
     * Copy of fixture.userResult taken in the result branch; onDraw draws a triangle only for "w",
     * "d" or "l", and any other value leaves the corner empty.
     */
    String result = "";
    /**
     * Rewritten by setMatch for the current language and reused to fill yourPredictionText, so the
     * displayed pick always matches the button wording.
     */
    String winLabel = "Win";
    String drawLabel = "Draw";
    String loseLabel = "Lose";
    /**
     * Given in dp here and turned into pixels by the constructor; for example, at density 2 it
     * becomes 8 px of margin around the drawn card rectangle.
     */
    int inset = 4;
    /**
     * The constructor replaces this with 34 dp in pixels, for example 68 at density 2; it is the
     * leg length of the corner triangle and the box its letter is centred in.
     */
    int iconSize = 30;
    /**
     * Win, lose and draw triangle colours, ARGB with an alpha of EE so they are drawn almost but
     * not fully opaque.
     */
    int winColor = 0xEE578511;
    int loseColor = 0xEEFF0000;
    int drawColor = 0xEEF26522;


    /**
     * Filled from the fixture only in the upcoming-match branch; all five must be non-empty and
     * parse as integers, or the timer row is hidden.
     */
    String matchYear = "0", matchMonth = "0", matchDay = "0", matchHour = "0", matchMinute = "0"; // kickoff date and time parts

    /**
     * Code-only constructor; delegates with no attributes.
     */
    public MatchBox(Context context) {
        this(context, null);
    }

    /**
     * Two-argument form used when the view is declared in an XML layout.
     */
    public MatchBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates R.layout.matchbox straight into this LinearLayout, so every findViewById below
     * searches this card's own children; each cast assumes the layout declares that id with that
     * widget type.
     */
    public MatchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.context = context;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infService);
        // attachToRoot is true, so the inflated views become children of this view with no
        // separate addView step.
        li.inflate(R.layout.matchbox, this, true);

        dateView = (TextView) findViewById(R.id.match_date);
        team1View = (TextView) findViewById(R.id.match_t1);
        team2View = (TextView) findViewById(R.id.match_t2);
        scoreView = (TextView) findViewById(R.id.match_score);
        tvView = (TextView) findViewById(R.id.match_tv);
        goalsLabel = (TextView) findViewById(R.id.match_goals);
        possessionLabel = (TextView) findViewById(R.id.match_ballpos);
        cardsLabel = (TextView) findViewById(R.id.match_cards);
        typeView = (TextView) findViewById(R.id.match_gtype);
        predictionLabel = (TextView) findViewById(R.id.match_prediction);
        possessionLeftText = (TextView) findViewById(R.id.match_balliper);
        possessionRightText = (TextView) findViewById(R.id.match_ballkata);
        possessionRing = (RoundPerc) findViewById(R.id.ball_perc);
        yellowCardLeft = (TextView) findViewById(R.id.match_yellowcardL);
        yellowCardRight = (TextView) findViewById(R.id.match_yellowcardR);
        redCardLeft = (TextView) findViewById(R.id.match_redcardL);
        redCardRight = (TextView) findViewById(R.id.match_redcardR);
        extraText = (TextView) findViewById(R.id.match_extra);
        venueText = (TextView) findViewById(R.id.match_gipedo);
        venueLayout = (LinearLayout) findViewById(R.id.match_gipedolayout);
        venueMapButton = (ImageButton) findViewById(R.id.match_gipedomap);
        yourPredictionLabel = (TextView) findViewById(R.id.match_yourpredictiontext);
        yourPredictionText = (TextView) findViewById(R.id.match_yourprediction);
        homeGoals = (TextViewGoal) findViewById(R.id.match_goals1);
        awayGoals = (TextViewGoal) findViewById(R.id.match_goals2);
        goalsLayout = (LinearLayout) findViewById(R.id.match_goalslayout);
        possessionLayout = (LinearLayout) findViewById(R.id.match_ballposlayout);
        cardsLayout = (LinearLayout) findViewById(R.id.match_cardslayout);
        yourPredictionLayout = (LinearLayout) findViewById(R.id.match_yourpredictionlayout);
        timerLayout = (LinearLayout) findViewById(R.id.gametimecounter);
        videoButton = (Button) findViewById(R.id.match_video);
        preWinButton = (Button) findViewById(R.id.match_prewin);
        preDrawButton = (Button) findViewById(R.id.match_predraw);
        preLoseButton = (Button) findViewById(R.id.match_prelose);
        ticketsButton = (Button) findViewById(R.id.match_tickets);
        predictionBar = (PredictionBar) findViewById(R.id.match_predictionbar);
        yourPredictionTick = (ImageView) findViewById(R.id.match_yourpredictiontick);

        padding = (int) AppUtils.scaleByDensity(4f, context);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        padding = (int) (padding * density);
        // Converts the dp fields to pixels once; for example, at density 3 inset becomes 12 and
        // iconSize becomes 102, and onDraw uses these pixel values as they are.
        inset = (int) (inset * density);
        iconSize = (int) (34 * density);


        // Button backgrounds are chosen only once, when the card is built, so a later change of
        // AppConfig.nightMode is not applied to these three buttons by setMatch.
        if (AppConfig.nightMode) {  //dark mode
            preWinButton.setBackgroundResource(R.drawable.buttonnewgreen_dark_mode);
            preDrawButton.setBackgroundResource(R.drawable.buttonneworange_dark_mode);
            preLoseButton.setBackgroundResource(R.drawable.buttonnewred_dark_mode);

        } else { //light mode
            preWinButton.setBackgroundResource(R.drawable.buttonnewgreen);
            preDrawButton.setBackgroundResource(R.drawable.buttonneworange);
            preLoseButton.setBackgroundResource(R.drawable.buttonnewred);

        }


    }


    /**
     * Binds a fixture to the card. It resets the prediction row, fills the date, teams and
     * language labels, then branches on hasEvents into the result layout or the upcoming-match
     * layout with its timer. A shared tail then sets the extra text and the prediction button
     * listeners and ends with invalidate so onDraw picks up the new showResult and result values.
     */
    public void setMatch(final Fixture fixture) {
        // LinearLayout skips onDraw by default when it has no background; without this, neither
        // the card rectangle nor the corner triangle would be drawn.
        this.setWillNotDraw(false);
        // Both start hidden on each bind, and only the branches that find a saved prediction make
        // them visible again, so a recycled card never shows the previous fixture's pick.
        yourPredictionLayout.setVisibility(View.GONE);
        yourPredictionTick.setVisibility(View.GONE);
        // Splits on a literal pipe; for example "{nil}|Cup" yields "{nil}" and "Cup", so the date
        // shows TBA and the type shows Cup. A value made only of pipes splits to an empty array,
        // which leaves both views with their previous text.
        String[] ftest = fixture.dateTime.split("[|]");

        if (ftest.length > 0) {

            // Removing spaces lets a padded value such as " {nil} " still be recognised as the
            // no-date marker.
            dateKey = ftest[0].replace(" ", "");
            if (dateKey.equals("{nil}")) {
                dateView.setText("TBA");
            } else {
                dateView.setText(ftest[0]);
            }

            // A dateTime with no pipe clears the type text instead of leaving the previous
            // fixture's type.
            typeView.setText(ftest.length > 1 ? ftest[1].trim() : "");

        }


        team1View.setText(fixture.homeTeam);
        team1View.setTextColor(AppConfig.primaryColor);

        team2View.setText(fixture.awayTeam);
        team2View.setTextColor(AppConfig.primaryColor);

        scoreView.setText(fixture.score);

        String whichTeam;

        // homeFirst "1" makes the home team the subject of the prediction question and bolds it;
        // any other value, including empty, selects the away team. Win, Draw and Lose are always
        // meant from whichTeam's side.
        if (fixture.homeFirst.equals("1")) {
            whichTeam = fixture.homeTeam;
            team1View.setTypeface(Typeface.DEFAULT_BOLD);
            team2View.setTypeface(Typeface.DEFAULT);

            team1View.setTextColor(AppConfig.primaryColor);
        } else {
            whichTeam = fixture.awayTeam;
            team2View.setTypeface(Typeface.DEFAULT_BOLD);
            team1View.setTypeface(Typeface.DEFAULT);

            team2View.setTextColor(AppConfig.primaryColor);
        }

        // Night mode overrides the team colours set just above and greys the secondary texts; in
        // light mode these secondary views keep whatever colour they already have.
        if (AppConfig.nightMode) {
            //slight change with the colors
            scoreView.setTextColor(Color.LTGRAY);
            team1View.setTextColor(Color.WHITE);
            team2View.setTextColor(Color.WHITE);
            dateView.setTextColor(Color.GRAY);
            venueText.setTextColor(Color.GRAY);
            yellowCardLeft.setTextColor(Color.GRAY);
            yellowCardRight.setTextColor(Color.GRAY);
            redCardLeft.setTextColor(Color.GRAY);
            redCardRight.setTextColor(Color.GRAY);
            homeGoals.setTextColor(Color.GRAY);
            awayGoals.setTextColor(Color.GRAY);
            possessionLeftText.setTextColor(Color.GRAY);
            possessionRightText.setTextColor(Color.GRAY);

            //paint the logos and backgrounds

            videoButton.setTextColor(Color.LTGRAY);
            videoButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            // mutate gives this view its own drawable state, so the grey colour filter does not
            // spread to other users of the same resource.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.videotvplay72);
            drawable.mutate();
            drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);

            videoButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);


            ticketsButton.setTextColor(Color.LTGRAY);
            ticketsButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            Drawable drawable2 = ContextCompat.getDrawable(context, R.drawable.tickets);
            drawable2.mutate();
            //light pic
            drawable2.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            ticketsButton.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);

        }


        // Any language code other than "en" takes the escaped-string branch; the win, draw and
        // lose fields are set here for later use by the prediction text.
        if (AppConfig.languageCode.equals("en")) {
            goalsLabel.setText("Goals");
            possessionLabel.setText("Ball possession");
            cardsLabel.setText("Cards");
            predictionLabel.setText("Your prediction, " + whichTeam + " will:");
            yourPredictionLabel.setText("Your prediction: ");
            winLabel = "Win";
            drawLabel = "Draw";
            loseLabel = "Lose";
            preWinButton.setText(winLabel);
            preDrawButton.setText(drawLabel);
            preLoseButton.setText(loseLabel);

        } else {
            goalsLabel.setText("\u0393\u03ba\u03bf\u03bb");
            possessionLabel.setText("\u039a\u03b1\u03c4\u03bf\u03c7\u03ae \u03bc\u03c0\u03ac\u03bb\u03b1\u03c2");
            cardsLabel.setText("\u039a\u03ac\u03c1\u03c4\u03b5\u03c2");
            predictionLabel.setText("\u0397 \u03c0\u03c1\u03cc\u03b2\u03bb\u03b5\u03c8\u03b7 \u03c3\u03bf\u03c5," + " " + whichTeam + " " + "\u03b8\u03b1:");
            yourPredictionLabel.setText("\u0397 \u03c0\u03c1\u03cc\u03b2\u03bb\u03b5\u03c8\u03b7 \u03c3\u03bf\u03c5: ");
            winLabel = "\u039d\u03b9\u03ba\u03ae\u03c3\u03b5\u03b9 ";
            drawLabel = "\u0399\u03c3\u03bf\u03c0\u03b1\u03bb\u03af\u03b1 ";
            loseLabel = "\u0397\u03c4\u03c4\u03b7\u03b8\u03b5\u03af ";
            preWinButton.setText(winLabel);
            preDrawButton.setText(drawLabel);
            preLoseButton.setText(loseLabel);

        }

        // Stops the timer from a previous bind before any branch runs; otherwise it would keep
        // ticking, and the result branch never replaces it.
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }


        // "1" selects the finished-match layout; any other value is treated as an upcoming
        // fixture.
        if (fixture.hasEvents.equals("1")) {

            showResult = true;
            // Every optional section is hidden first, and the checks below reveal only the
            // sections that have data.
            venueText.setVisibility(View.GONE);
            venueLayout.setVisibility(View.GONE);
            ticketsButton.setVisibility(View.GONE);
            tvView.setVisibility(View.GONE);
            goalsLabel.setVisibility(View.GONE);
            possessionLabel.setVisibility(View.GONE);
            possessionLayout.setVisibility(View.GONE);
            cardsLabel.setVisibility(View.GONE);
            goalsLayout.setVisibility(View.GONE);
            cardsLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.GONE);

            // The four card counts start hidden and are filled with text anyway; each one is shown
            // only when its string is non-empty and not "0", and any shown count also shows the
            // cards label. cardsLayout itself stays visible even when all four remain hidden.
            yellowCardLeft.setVisibility(View.GONE);
            yellowCardRight.setVisibility(View.GONE);
            redCardLeft.setVisibility(View.GONE);
            redCardRight.setVisibility(View.GONE);
            yellowCardLeft.setText(fixture.homeYellow);
            yellowCardRight.setText(fixture.awayYellow);
            redCardLeft.setText(fixture.homeRed);
            redCardRight.setText(fixture.awayRed);


            if (fixture.homeYellow.length() > 0) {
                if (!fixture.homeYellow.equals("0")) {
                    cardsLabel.setVisibility(View.VISIBLE);
                    yellowCardLeft.setVisibility(View.VISIBLE);
                }
            }

            if (fixture.awayYellow.length() > 0) {
                if (!fixture.awayYellow.equals("0")) {
                    cardsLabel.setVisibility(View.VISIBLE);
                    yellowCardRight.setVisibility(View.VISIBLE);
                }
            }

            if (fixture.homeRed.length() > 0) {
                if (!fixture.homeRed.equals("0")) {
                    cardsLabel.setVisibility(View.VISIBLE);
                    redCardLeft.setVisibility(View.VISIBLE);
                }
            }

            if (fixture.awayRed.length() > 0) {
                if (!fixture.awayRed.equals("0")) {
                    cardsLabel.setVisibility(View.VISIBLE);
                    redCardRight.setVisibility(View.VISIBLE);
                }
            }

            //set values for ball possession

            if (fixture.possessionHome.length() > 0) {
                // Each possession side shows its text and the possession section when its value is
                // non-empty and not "0", so a single present side is enough to reveal the section.
                if (!fixture.possessionHome.equals("0")) {

                    possessionLeftText.setText(fixture.possessionHome);
                    possessionLabel.setVisibility(View.VISIBLE);
                    possessionLayout.setVisibility(View.VISIBLE);
                }
            }

            if (fixture.possessionAway.length() > 0) {
                if (!fixture.possessionAway.equals("0")) {

                    possessionRightText.setText(fixture.possessionAway);
                    possessionLabel.setVisibility(View.VISIBLE);
                    possessionLayout.setVisibility(View.VISIBLE);
                }
            }

            // Feeds the ring only when home possession is present. Both values have "%" removed
            // and are parsed; for example "55%" and "45%" give 55 and 45. The third argument is 1
            // when homeFirst is "1" and 2 otherwise. An away value that is empty or not numeric
            // throws NumberFormatException, which is logged and leaves the ring as it was.
            if (fixture.possessionHome.length() > 0) {
                if (!fixture.possessionHome.equals("0")) {

                    try {
                        if (fixture.homeFirst.equals("1")) {
                            possessionRing.setVals(Integer.parseInt(fixture.possessionHome.replace("%", "")), Integer.parseInt(fixture.possessionAway.replace("%", "")), 1, false);
                        } else {
                            possessionRing.setVals(Integer.parseInt(fixture.possessionHome.replace("%", "")), Integer.parseInt(fixture.possessionAway.replace("%", "")), 2, false);
                        }
                    } catch (NumberFormatException ex) {
                        Log.d("possessionex", ex.toString());
                    }
                }
            }

            // Voting is closed for a finished match, so the three prediction buttons are always
            // hidden here.
            preWinButton.setVisibility(View.GONE);
            preDrawButton.setVisibility(View.GONE);
            preLoseButton.setVisibility(View.GONE);


            // With no votes the label and bar are hidden; otherwise the label is replaced by the
            // plain word for prediction and the bar gets the four vote strings.
            if (fixture.totalVotes.equals("0")) {

                predictionLabel.setVisibility(View.GONE);
                predictionBar.setVisibility(View.GONE);

            } else {
                if (AppConfig.languageCode.equals("en")) {
                    predictionLabel.setText("Prediction");
                } else {
                    predictionLabel.setText("\u03a0\u03c1\u03cc\u03b2\u03bb\u03b5\u03c8\u03b7");
                }
                predictionLabel.setVisibility(View.VISIBLE);
                predictionBar.setVisibility(View.VISIBLE);
                predictionBar.setScores(fixture.winVotes, fixture.drawVotes, fixture.lossVotes, fixture.totalVotes);

                // Prediction codes "1", "2" and "3" map to the win, draw and lose labels, and the
                // tick appears only when userResult is the matching letter. For example, "2" with
                // "d" shows the draw label with a tick, while "2" with "w" shows it without one.
                // Empty or "0" leaves the row hidden.
                if (fixture.yourPrediction.length() > 0) {
                    if (!fixture.yourPrediction.equals("0")) {
                        //set user result
                        yourPredictionLayout.setVisibility(View.VISIBLE);

                        if (fixture.yourPrediction.equals("1")) {
                            yourPredictionText.setText(winLabel);

                            if (fixture.userResult.equals("w")) {
                                yourPredictionTick.setVisibility(View.VISIBLE);
                            }
                        }

                        if (fixture.yourPrediction.equals("2")) {
                            yourPredictionText.setText(drawLabel);

                            if (fixture.userResult.equals("d")) {
                                yourPredictionTick.setVisibility(View.VISIBLE);
                            }
                        }
                        if (fixture.yourPrediction.equals("3")) {
                            yourPredictionText.setText(loseLabel);

                            if (fixture.userResult.equals("l")) {
                                yourPredictionTick.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                }

            }
            //format the score, falling back to plain Html parsing if that fails

            try {
                // Each of the three paths sets the primary colour and then overrides it with white
                // in night mode, so the score colour does not depend on which path succeeded.
                scoreView.setText(AppUtils.applyBoldTags(fixture.score));
                scoreView.setTextColor(AppConfig.primaryColor);
                if (AppConfig.nightMode) {
                    scoreView.setTextColor(Color.WHITE);
                }


            } catch (Exception ex) {

                // From API 24 the flag-taking overload of Html.fromHtml is used; older versions
                // only have the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    scoreView.setText(Html.fromHtml(fixture.score, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    scoreView.setText(Html.fromHtml(fixture.score));
                }
                scoreView.setTextColor(AppConfig.primaryColor);
                if (AppConfig.nightMode) {
                    scoreView.setTextColor(Color.WHITE);
                }


            } catch (java.lang.OutOfMemoryError outOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
                // score is then left blank rather than crashing the bind.
                scoreView.setText("");
                scoreView.setTextColor(AppConfig.primaryColor);
                if (AppConfig.nightMode) {
                    scoreView.setTextColor(Color.WHITE);
                }

            }

            // Stored for onDraw, which picks the triangle colour and letter from it.
            result = fixture.userResult;


            //set up goalscorers

            homeGoals.setText(fixture.homeGoals);
            awayGoals.setText(fixture.awayGoals);

            // The goals section is shown when either side has scorer text; the text is set even
            // when both are empty.
            if (fixture.homeGoals.length() > 0 || fixture.awayGoals.length() > 0) {
                goalsLabel.setVisibility(View.VISIBLE);
                goalsLayout.setVisibility(View.VISIBLE);
            }

            //decide video button

            if (fixture.videoUrl.length() > 0) {
                // The button label comes from the fixture; the URL is read again when the button
                // is clicked.
                videoButton.setVisibility(View.VISIBLE);
                videoButton.setText(fixture.videoText);

                videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fixture.videoUrl.length() > 0) {

                            Uri uri = Uri.parse(fixture.videoUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                            // resolveActivity returns null when no installed app can open the URI;
                            // in that case the click does nothing instead of raising
                            // ActivityNotFoundException.
                            if (launchBrowser.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(launchBrowser);
                            }
                        }

                    }
                });

            } else {
                videoButton.setVisibility(View.GONE);
            }


        } else {
            //these are fixtures, with timer info and prediction buttons
            //turn off vote bar, show buttons
            showResult = false;
            // Keeps the question text set earlier ("Your prediction, <team> will:") unless the
            // saved-prediction path below replaces it.
            predictionLabel.setVisibility(View.VISIBLE);
            //set ticket button
            if (fixture.ticketsUrl.length() > 0) {
                // The tickets button is shown only when a tickets URL exists, and it opens that
                // URL through the same resolve-then-start check as the video button.
                ticketsButton.setVisibility(View.VISIBLE);
                ticketsButton.setText(fixture.ticketsText);
                ticketsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fixture.ticketsUrl.length() > 0) {

                            Uri uri = Uri.parse(fixture.ticketsUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                            if (launchBrowser.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(launchBrowser);
                            }
                        }

                    }
                });
            } else {
                ticketsButton.setVisibility(View.GONE);
            }


            //put the venue

            if (!fixture.venueText.equals("")) {
                // The venue row appears only when venue text is non-empty; the map button depends
                // separately on venueMapUrl.
                venueLayout.setVisibility(View.VISIBLE);
                venueText.setVisibility(View.VISIBLE);
                venueText.setText(fixture.venueText);

                if (fixture.venueMapUrl.length() > 0) {
                    venueMapButton.setVisibility(View.VISIBLE);
                } else {
                    venueMapButton.setVisibility(View.GONE);
                }

                // The listener is attached even when the button is hidden, and it checks the URL
                // again before launching.
                venueMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fixture.venueMapUrl.length() > 0) {
                            Uri uri = Uri.parse(fixture.venueMapUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                            if (launchBrowser.resolveActivity(v.getContext().getPackageManager()) != null) {

                                v.getContext().startActivity(launchBrowser);
                            }
                        }

                    }
                });

                if (fixture.venueMapUrl.length() > 0) {
                    // The venue name itself becomes a second tap target for the map, but only when
                    // a map URL exists.
                    venueText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (fixture.venueMapUrl.length() > 0) {
                                Uri uri = Uri.parse(fixture.venueMapUrl);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                                if (launchBrowser.resolveActivity(v.getContext().getPackageManager()) != null) {

                                    v.getContext().startActivity(launchBrowser);
                                }
                            }

                        }
                    });
                } else {
                    // Clears any listener left from an earlier fixture, so tapping the venue of a
                    // fixture with no map URL does nothing.
                    venueText.setOnClickListener(null);
                }
            } else {
                venueText.setVisibility(View.GONE);
                venueLayout.setVisibility(View.GONE);
            }
            //set the tv station

            if (!fixture.tvText.equals("")) {
                tvView.setVisibility(View.VISIBLE);
                tvView.setText(fixture.tvText);
                // Only night mode tints the TV text and icon; in light mode the view keeps its
                // existing colours and icon.
                if (AppConfig.nightMode) {
                    tvView.setTextColor(Color.GRAY);
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.livetv2);
                    drawable.mutate();
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

                    tvView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

            } else {
                tvView.setVisibility(View.GONE);
            }


            // Result-only sections are always hidden for upcoming matches, whatever a previous
            // bind showed.
            goalsLabel.setVisibility(View.GONE);
            possessionLabel.setVisibility(View.GONE);
            cardsLabel.setVisibility(View.GONE);
            goalsLayout.setVisibility(View.GONE);
            possessionLayout.setVisibility(View.GONE);
            cardsLayout.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);

            // "0" means no pick yet, so the three buttons are offered and the bar is hidden. Any
            // other value, even empty, hides the buttons and shows the vote bar.
            if (fixture.yourPrediction.equals("0")) {

                preWinButton.setVisibility(View.VISIBLE);
                preDrawButton.setVisibility(View.VISIBLE);
                preLoseButton.setVisibility(View.VISIBLE);
                predictionBar.setVisibility(View.GONE);


            } else {
                //else show prediction bar and your prediction

                preWinButton.setVisibility(View.GONE);
                preDrawButton.setVisibility(View.GONE);
                preLoseButton.setVisibility(View.GONE);
                predictionBar.setVisibility(View.VISIBLE);
                predictionBar.setScores(fixture.winVotes, fixture.drawVotes, fixture.lossVotes, fixture.totalVotes);

                // For an empty code the bar still shows but the row stays hidden and the question
                // label is kept. Code "4" shows the bar but hides the row again, so only "1" to
                // "3" display a pick.
                if (fixture.yourPrediction.length() > 0) {
                    if (!fixture.yourPrediction.equals("0")) {
                        //set user result
                        yourPredictionLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.languageCode.equals("en")) {
                            predictionLabel.setText("Prediction");
                        } else {
                            predictionLabel.setText("\u03a0\u03c1\u03cc\u03b2\u03bb\u03b5\u03c8\u03b7");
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

                        if (fixture.yourPrediction.equals("4")) {
                            yourPredictionLayout.setVisibility(View.GONE);
                        }

                    }
                }

            }


            // Any exception while reading or parsing the kickoff parts is logged and hides the
            // timer row, so a malformed date never stops the bind.
            try {

                // A fixture with the no-date marker gets no countdown at all.
                if (dateKey.equals("{nil}")) {
                    timerLayout.setVisibility(View.GONE);
                } else {
                    matchYear = fixture.matchYear;
                    matchMonth = fixture.matchMonth;
                    matchDay = fixture.matchDay;
                    matchHour = fixture.matchHour;
                    matchMinute = fixture.matchMinute;

                    // If any single part is empty, the timer row is hidden; numeric parsing
                    // happens only after this check.
                    if (matchYear.equals("") || matchMonth.equals("") || matchDay.equals("") || matchHour.equals("") || matchMinute.equals("")) {
                        timerLayout.setVisibility(View.GONE);
                    } else {
                        timerLayout.setVisibility(View.VISIBLE);


                        // The old countdown TextViews are removed and new ones are created on each
                        // bind, and the fields are pointed at them, because MatchCountdown writes
                        // into daysText, hoursText and minutesText.
                        timerLayout.removeAllViews();

                        daysText = new TextView(context);
                        hoursText = new TextView(context);
                        minutesText = new TextView(context);

                        // 20 raw pixels of right padding separate days from hours and hours from
                        // minutes; minutes is last, so it has none.
                        daysText.setPadding(0, 0, 20, 0);
                        hoursText.setPadding(0, 0, 20, 0);

                        // setTextSize with a single argument uses scaled pixels, so 13 follows the
                        // user's font size setting.
                        daysText.setTextSize(13);
                        daysText.setTypeface(Typeface.DEFAULT_BOLD);
                        hoursText.setTextSize(13);
                        hoursText.setTypeface(Typeface.DEFAULT_BOLD);
                        minutesText.setTextSize(13);
                        minutesText.setTypeface(Typeface.DEFAULT_BOLD);

                        if (AppConfig.nightMode) {
                            daysText.setTextColor(Color.LTGRAY);
                            hoursText.setTextColor(Color.LTGRAY);
                            minutesText.setTextColor(Color.LTGRAY);

                        } else {
                            daysText.setTextColor(AppConfig.mainTextColor);
                            hoursText.setTextColor(AppConfig.mainTextColor);
                            minutesText.setTextColor(AppConfig.mainTextColor);
                        }

                        timerLayout.addView(daysText);
                        timerLayout.addView(hoursText);
                        timerLayout.addView(minutesText);

                        // Seconds are always 0; Integer.parseInt throws on any non-numeric part,
                        // and the catch below handles it.
                        timeToMatch = new Countdown(Integer.parseInt(matchYear), Integer.parseInt(matchMonth), Integer.parseInt(matchDay), Integer.parseInt(matchHour), Integer.parseInt(matchMinute), 0);
                        timeToMatch.updateRemaining();

                        // Ticks once per second over the remaining time; a non-positive remaining
                        // time makes the timer go straight to onFinish.
                        countdown = new MatchCountdown(timeToMatch.getRemainingMillis(), 1000);
                        countdown.start();

                    }


                }

            } catch (Exception ex) {
                Log.d("nextgameex", ex.toString());
                timerLayout.setVisibility(View.GONE);
            }


        }


        //set extra info if any

        if (fixture.extraText.length() > 0) {
            // Shown for both layouts; an empty string hides the view.
            extraText.setText(fixture.extraText);
            extraText.setVisibility(View.VISIBLE);
        } else {
            extraText.setVisibility(View.GONE);
        }


        //listener for prediction buttons if active;

        if (preWinButton != null) {
            // Listeners are set again on each bind so they capture the current fixture and report
            // its matchId. The codes "1", "2" and "3" are the same ones that yourPrediction uses.
            // listener is read at click time, so setCustomEventListener may be called before or
            // after setMatch.
            this.preWinButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredictionSelected(fixture.matchId, "1");
                }
            });
        }


        if (preDrawButton != null) {
            this.preDrawButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredictionSelected(fixture.matchId, "2");
                }
            });
        }

        if (preLoseButton != null) {
            this.preLoseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredictionSelected(fixture.matchId, "3");
                }
            });
        }


        // Forces onDraw to run again, because showResult and result may have changed even when no
        // child view did.
        this.invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countdown == null && timeToMatch != null && !showResult && timerLayout.getVisibility() == View.VISIBLE) {
            timeToMatch.updateRemaining();
            countdown = new MatchCountdown(timeToMatch.getRemainingMillis(), 1000);
            countdown.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (showResult) {
            if (AppConfig.nightMode) {
                paint.setColor(AppConfig.cardBackgroundColor);
                paint.setStyle(Style.FILL);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
            } else {
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.FILL);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);

                paint.setColor(borderColor);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Sets the triangle letter size to 12 sp converted to pixels, for example 24 px at
            // scaledDensity 2.
            paint.setTextSize(12 * scaledDensity);
            // draw "corner" triangle

            if (result.equals("w")) {
                // Builds a right triangle in the top-left corner, just inside the border. At
                // density 2 (inset 8, iconSize 68) its points are (9,9), (68,9) and (9,68).
                Point a = new Point(inset + 1, inset + 1);
                Point b = new Point(iconSize, inset + 1);
                Point c = new Point(inset + 1, iconSize);

                Path ribbonPath = new Path();
                ribbonPath.setFillType(Path.FillType.EVEN_ODD);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.lineTo(b.x, b.y);
                ribbonPath.lineTo(c.x, c.y);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.close();
                paint.setColor(winColor);
                canvas.drawPath(ribbonPath, paint);

                paint.setColor(0xffffffff);
                // px sits just left of the triangle's middle, and the letter is drawn at px / 2,
                // nearer the right angle. py centres text vertically, since ascent is negative;
                // for example, with iconSize 68 and descent plus ascent of -16, py is 34 + 8 = 42,
                // and the letter is drawn 4 dp higher at 34 when density is 2.
                int px = iconSize / 2 - (int) (1 * density);
                int py = (int) (iconSize / 2 - (paint.descent() + paint.ascent()) / 2);

                if (AppConfig.languageCode.equals("en")) {
                    // English shows W; every other language code draws the escaped character
                    // instead.
                    canvas.drawText("W", px / 2, py - 4 * density, paint);
                } else {
                    canvas.drawText("\u039d", px / 2, py - 4 * density, paint);
                }
            }

            // Same geometry and text placement as the win case, using drawColor and the draw
            // letter.
            if (result.equals("d")) {
                Point a = new Point(inset + 1, inset + 1);
                Point b = new Point(iconSize, inset + 1);
                Point c = new Point(inset + 1, iconSize);

                Path ribbonPath = new Path();
                ribbonPath.setFillType(Path.FillType.EVEN_ODD);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.lineTo(b.x, b.y);
                ribbonPath.lineTo(c.x, c.y);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.close();
                paint.setColor(drawColor);
                canvas.drawPath(ribbonPath, paint);

                paint.setColor(0xffffffff);
                int px = iconSize / 2 - (int) (1 * density);
                int py = (int) (iconSize / 2 - (paint.descent() + paint.ascent()) / 2);

                if (AppConfig.languageCode.equals("en")) {
                    canvas.drawText("D", px / 2, py - 4 * density, paint);
                } else {
                    canvas.drawText("\u0399", px / 2, py - 4 * density, paint);
                }
            }

            // Same geometry and text placement as the win case, using loseColor and the loss
            // letter.
            if (result.equals("l")) {
                Point a = new Point(inset + 1, inset + 1);
                Point b = new Point(iconSize, inset + 1);
                Point c = new Point(inset + 1, iconSize);

                Path ribbonPath = new Path();
                ribbonPath.setFillType(Path.FillType.EVEN_ODD);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.lineTo(b.x, b.y);
                ribbonPath.lineTo(c.x, c.y);
                ribbonPath.lineTo(a.x, a.y);
                ribbonPath.close();
                paint.setColor(loseColor);
                canvas.drawPath(ribbonPath, paint);

                paint.setColor(0xffffffff);
                int px = iconSize / 2 - (int) (1 * density);
                int py = (int) (iconSize / 2 - (paint.descent() + paint.ascent()) / 2);

                if (AppConfig.languageCode.equals("en")) {
                    canvas.drawText("L", px / 2, py - 4 * density, paint);
                } else {
                    canvas.drawText("\u0397", px / 2, py - 4 * density, paint);
                }
            }

        } else {
            // No triangle is drawn for upcoming matches; only the background, plus the border in
            // light mode.
            if (AppConfig.nightMode) {
                paint.setColor(AppConfig.cardBackgroundColor);
                paint.setStyle(Style.FILL);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight(), paint);
            } else {
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.FILL);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight(), paint);

                paint.setColor(borderColor);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight(), paint);
            }
        }

    }


    /**
     * Inner, non-static class so each tick can write into the enclosing card's current countdown
     * TextViews.
     */
    public class MatchCountdown extends CountDownTimer {


        /**
         * millisInFuture comes from timeToMatch.getRemainingMillis; countDownInterval is 1000 ms
         * in every caller shown.
         */
        public MatchCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            int days, hours, minutes, seconds;

            try {
                days = (int) ((millisUntilFinished / 1000) / (60 * 60 * 24));
                hours = (int) ((millisUntilFinished / 1000 - (days * (3600 * 24))) / 3600);
                minutes = (int) (((millisUntilFinished / 1000) - (days * (3600 * 24)) - (hours * 3600)) / 60);
                seconds = (int) ((millisUntilFinished / 1000) % 60);

                // For example, 3,570 s left gives 0 hours and 59 minutes; adding one makes 60,
                // which becomes 1 hour and 0 minutes. With 23 hours, that extra hour then becomes
                // the next day.
                minutes = minutes + 1;
                // Rounding up can give 60 minutes, which rolls over into the next hour, and 24
                // hours rolls over into the next day.
                if (minutes == 60) {
                    hours = hours + 1;
                    minutes = 0;
                    if (hours == 24) {
                        hours = 0;
                        days = days + 1;
                    }
                }

                // Each unit chooses its singular form only for exactly 1; 0 and any other count
                // use the plural, in both language branches.
                if (AppConfig.languageCode.equals("en")) {
                    if (days == 1) {
                        daysText.setText(days + " day");
                    } else {
                        daysText.setText(days + " days");
                    }

                    if (hours == 1) {
                        hoursText.setText(hours + " hour");
                    } else {
                        hoursText.setText(hours + " hours");
                    }
                    if (minutes == 1) {
                        minutesText.setText(minutes + " min");
                    } else {
                        minutesText.setText(minutes + " mins");
                    }
                } else {
                    if (days == 1) {
                        daysText.setText(days + " \u03bc\u03ad\u03c1\u03b1");
                    } else {
                        daysText.setText(days + " \u03bc\u03ad\u03c1\u03b5\u03c2");
                    }

                    if (hours == 1) {
                        hoursText.setText(hours + " \u03ce\u03c1\u03b1");
                    } else {
                        hoursText.setText(hours + " \u03ce\u03c1\u03b5\u03c2");
                    }
                    if (minutes == 1) {
                        minutesText.setText(minutes + " \u03bb\u03b5\u03c0\u03c4\u03cc");
                    } else {
                        minutesText.setText(minutes + " \u03bb\u03b5\u03c0\u03c4\u03ac");
                    }

                }

                // The days row is hidden once fewer than 24 hours remain, leaving only hours and
                // minutes.
                if (days == 0) {
                    daysText.setVisibility(View.GONE);
                } else {
                    daysText.setVisibility(View.VISIBLE);
                }


            } catch (Exception ex) {


            } catch (OutOfMemoryError error) {

            }

        }

        @Override
        public void onFinish() {
            daysText.setText("Match in progress");
            daysText.setVisibility(View.VISIBLE);
            hoursText.setVisibility(View.GONE);
            minutesText.setVisibility(View.GONE);
        }


    }


    /**
     * May be null; the prediction buttons then ignore clicks.
     */
    PredictionListener listener;

    /**
     * Callback for a prediction click, receiving the fixture's matchId and "1" for win, "2" for
     * draw or "3" for lose, seen from whichTeam's side.
     */
    public interface PredictionListener {
        // These are methods that the interface (and
        // any class that implements this interface)
        // must implement
        // A method to notify the interface's implementation that prediction was offered
        void onPredictionSelected(String matchId, String prediction);
    }


    /**
     * Replaces any earlier listener; passing null turns off prediction callbacks without
     * rebinding, because the button handlers read this field when clicked.
     */
    public void setCustomEventListener(PredictionListener eventListener) {
        this.listener = eventListener;
    }


}
