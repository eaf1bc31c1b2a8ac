package zalvirex.api;

/**
 * Plain data row of the fixtures lists. The full shape is one row of the fixtures JSON (built by
 * FixturesFragment and FixturesList, shown by MatchListAdapter, MatchBox, MatchBoxCollapsed and
 * FixtureAdapter); the short shape is one game of a predictor's history (TopPredictor,
 * FixtureListAdapter); the int shape is the spacer row. Each constructor fills only its own fields.
 */
public class Fixture {

    // MatchListAdapter row type: -1 spacer, 0 result strip, 1 label, 2 and 4 full match, 3 collapsed.
    public int viewType;
    // Set by MatchBoxCollapsed while its details are open.
    public int expanded;
    // "type": g, label, header, headerresrow...
    public String kind;
    // "gtype": "date or {nil}|game type".
    public String dateTime;
    // "dates": the dot-separated spinner options, or the letters of a result strip.
    public String options;
    // "theg": the label or header text.
    public String title;
    public String videoUrl;
    public String videoText;
    // "extra": a note, or the kick-off time of an unplayed game.
    public String extraText;
    public String homeYellow;
    public String awayYellow;
    public String homeRed;
    public String awayRed;
    public String homeGoals;
    public String awayGoals;
    // "played": "1" once the game has a result.
    public String hasEvents;
    public String tvText;
    public String homeTeam;
    public String awayTeam;
    // "vs" while unplayed.
    public String score;
    // "lor": "1" when the first team is ours.
    public String homeFirst;
    // "res": w, d or l.
    public String userResult;
    public String matchId;
    public String winVotes;
    public String drawVotes;
    public String lossVotes;
    public String totalVotes;
    // "mypre": 0 none, 1 win, 2 draw, 3 lose, 4 closed (letters in a predictor's history).
    public String yourPrediction;
    public String possessionHome;
    public String possessionAway;
    // Kick-off parts; the month is 0-based.
    public String matchYear;
    public String matchMonth;
    public String matchDay;
    public String matchHour;
    public String matchMinute;
    public String venueText;
    public String venueMapUrl;
    public String ticketsText;
    public String ticketsUrl;

    public Fixture(int expanded, int viewType, String kind, String dateTime, String options, String title, int unused, String videoUrl, String videoText,
                   String extraText, String homeYellow, String awayYellow, String homeRed, String awayRed, String homeGoals, String awayGoals, String hasEvents,
                   String tvText, String homeTeam, String awayTeam, String score, String homeFirst, String userResult, String matchId, String winVotes, String drawVotes,
                   String lossVotes, String totalVotes, String yourPrediction, String possessionHome, String possessionAway, String matchYear, String matchMonth, String matchDay,
                   String matchHour, String matchMinute, String venueText, String venueMapUrl, String ticketsText, String ticketsUrl) {
        this.expanded = expanded;
        this.viewType = viewType;
        this.kind = kind;
        this.dateTime = dateTime;
        this.options = options;
        this.title = title;
        this.videoUrl = videoUrl;
        this.videoText = videoText;
        this.extraText = extraText;
        this.homeYellow = homeYellow;
        this.awayYellow = awayYellow;
        this.homeRed = homeRed;
        this.awayRed = awayRed;
        this.homeGoals = homeGoals;
        this.awayGoals = awayGoals;
        this.hasEvents = hasEvents;
        this.tvText = tvText;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.score = score;
        this.homeFirst = homeFirst;
        this.userResult = userResult;
        this.matchId = matchId;
        this.winVotes = winVotes;
        this.drawVotes = drawVotes;
        this.lossVotes = lossVotes;
        this.totalVotes = totalVotes;
        this.yourPrediction = yourPrediction;
        this.possessionHome = possessionHome;
        this.possessionAway = possessionAway;
        this.matchYear = matchYear;
        this.matchMonth = matchMonth;
        this.matchDay = matchDay;
        this.matchHour = matchHour;
        this.matchMinute = matchMinute;
        this.venueText = venueText;
        this.venueMapUrl = venueMapUrl;
        this.ticketsText = ticketsText;
        this.ticketsUrl = ticketsUrl;
    }

    /**
     * A game of a predictor's history; "found" is not kept.
     */
    public Fixture(String kind, String title, String dateTime, String homeTeam, String awayTeam, String score, String found, String homeFirst, String userResult,
                   String yourPrediction, String extraText) {
        this.kind = kind;
        this.title = title;
        this.dateTime = dateTime;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.score = score;
        this.homeFirst = homeFirst;
        this.userResult = userResult;
        this.yourPrediction = yourPrediction;
        this.extraText = extraText;
    }

    public Fixture(int viewType) {
        this.viewType = viewType;
    }
}
