package zalvirex.api;

import org.json.JSONArray;

/**
 * Plain data row of the lineup and team screens, in three shapes. The full shape is one row of the
 * playerstats JSON (TeamStatsFragment for TeamRosterAdapter and PlayerStatsBox, LineupBuild for
 * PlayerListAdapter); the group shape is one entry of the nextgame lineup JSON (LineupFragment);
 * the short shape is one player of such a group (LineupFragment for LineupBox). Each constructor
 * fills only its own fields.
 */
public class LineupItem {

    // TeamRosterAdapter row type: 1 player, 2 spinner, 3 label.
    public int viewType;
    // "type": player, label, headerseason, headerpositions, headersort; or the group kind.
    public String type;
    public String playerId;
    // "pname": the player's name, or the caption of a label or header.
    public String playerName;
    // Passed by TeamRosterAdapter to PlayerStatsBox.bindPlayer; no caller fills them.
    public String primaryStat;
    public String secondaryStat;
    // "pface": the photo file under baseUrl/players/<teamCode>/.
    public String photoFile;
    // "pinfo" (+ "age"): position and age, or the dot-separated options of a header.
    public String playerInfo;
    // "sf": "1" shows the player photos.
    public String photoFlag;
    // "rlavg" / "avg": the average rating.
    public String average;
    public String goals;
    public String yellowCards;
    public String redCards;
    public String appearances;
    public String minutes;
    // "mnm".
    public String rating;
    public String notes;
    public String extra;
    public String status;
    public String statusColor;
    public String likes;
    public String noLikes;
    public String myLike;
    public String marketValue;
    public String flagCode;
    public String country;
    public String captainName;
    // "1" while the player stands in the lineup being built (set by LineupBuild).
    public String inUse;

    // Group shape.
    public String nid;
    // "theg": the caption.
    public String text;
    // "desc".
    public String subText;
    public JSONArray players;
    // "voted": "0" lets the user rate the players, anything else shows the averages.
    public String voteMode;
    // "dates": the dot-separated options of a header, or the game's date text.
    public String options;

    public LineupItem(int viewType, String type, String playerId, String playerName, String primaryStat, String secondaryStat, String photoFile,
                      String playerInfo, String photoFlag, String average, String unused1, String unused2, String goals, String yellowCards,
                      String redCards, String appearances, String minutes, String rating, String notes, String extra, String unused3,
                      String status, String statusColor, String likes, String noLikes, String myLike, String marketValue, String flagCode,
                      String country, String captainName) {
        this.viewType = viewType;
        this.type = type;
        this.playerId = playerId;
        this.playerName = playerName;
        this.primaryStat = primaryStat;
        this.secondaryStat = secondaryStat;
        this.photoFile = photoFile;
        this.playerInfo = playerInfo;
        this.photoFlag = photoFlag;
        this.average = average;
        this.goals = goals;
        this.yellowCards = yellowCards;
        this.redCards = redCards;
        this.appearances = appearances;
        this.minutes = minutes;
        this.rating = rating;
        this.notes = notes;
        this.extra = extra;
        this.status = status;
        this.statusColor = statusColor;
        this.likes = likes;
        this.noLikes = noLikes;
        this.myLike = myLike;
        this.marketValue = marketValue;
        this.flagCode = flagCode;
        this.country = country;
        this.captainName = captainName;
    }

    public LineupItem(String nid, String text, String subText, JSONArray players, String photoFlag, String voteMode, String type, String options) {
        this.nid = nid;
        this.text = text;
        this.subText = subText;
        this.players = players;
        this.photoFlag = photoFlag;
        this.voteMode = voteMode;
        this.type = type;
        this.options = options;
    }

    public LineupItem(String playerId, String playerName, String primaryStat, String secondaryStat, String photoFile, String playerInfo,
                      String photoFlag, String average, String unused1, String unused2) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.primaryStat = primaryStat;
        this.secondaryStat = secondaryStat;
        this.photoFile = photoFile;
        this.playerInfo = playerInfo;
        this.photoFlag = photoFlag;
        this.average = average;
    }
}
