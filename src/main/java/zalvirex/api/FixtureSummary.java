/*
 * Plain data record for a fixture summary with ten public string fields and no behaviour; the
 * empty constructor leaves every field null.
 */
package zalvirex.api;

public class FixtureSummary {
    public String kind;
    public String homeTeam;
    public String awayTeam;
    public String venue;
    public String date;
    public String title;
    public String round;
    public String status;
    public String score;
    public String time;

    public FixtureSummary() {
    }

    /**
     * Arguments run in a different order from the fields: date and round come after score, and
     * time is last.
     */
    public FixtureSummary(String kind, String homeTeam, String awayTeam, String venue, String title, String status, String score, String date, String round, String time ) {
        this.homeTeam = homeTeam;
        this.kind = kind;
        this.awayTeam = awayTeam;
        this.score = score;
        this.venue = venue;
        this.title = title;
        this.status = status;
        this.date = date;
        this.time = time;
        this.round=round;
    }

}
