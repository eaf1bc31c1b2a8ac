/*
 * Holds one line of a standings table as strings, plus a computed goal difference, a view type and
 * a mutable expanded flag that the adapter flips on tap.
 */
package zalvirex.api;

public class StandingsRow {
    /**
     * 0 means the details panel is closed; the adapter treats any other value as open.
     */
    public int expanded = 0;
    public String highlighted = "no";
    public String note = "";
    int viewType = 1;
    public String teamName, gamesPlayed, points, colorCode, position, trend, goalsFor, goalsAgainst, wins, losses, draws;
    public int goalDifference;

    public StandingsRow() {}
    /*
     * If we are adding the header row, then we only need the first 4 parameters (color, team name, point /game, points/games.
     * The other parameters can be empty.
     */
    public StandingsRow(int viewType, String colorCode, String teamName, String gamesPlayed, String points, String trend, String position, String goalsFor,
                        String goalsAgainst, String wins, String losses, String draws, String highlighted, String note) {
        this.teamName = teamName;
        this.gamesPlayed = gamesPlayed;
        this.points = points;
        this.colorCode = colorCode;
        this.position = position;
        this.trend = trend;
        this.goalsFor = goalsFor;
        this.goalsAgainst = goalsAgainst;
        this.wins = wins;
        this.losses = losses;
        this.draws = draws;
        this.highlighted = highlighted;
        // Blank goal counts become "0" before parsing, so "12" and "" give a difference of 12; a
        // null or non-numeric count throws.
        if (this.goalsFor.equals("")) {this.goalsFor = "0";}
        if (this.goalsAgainst.equals("")) {this.goalsAgainst = "0";}
        this.goalDifference = Integer.parseInt(this.goalsFor) - Integer.parseInt(this.goalsAgainst);
        this.viewType = viewType;
        this.note = note;
    }
}
