package zalvirex.api;

/**
 * Plain data row of the top predictors table (TopPredictors), one per entry of the
 * toppredictors JSON. The three trailing constructor values are not kept.
 */
public class PredictorRow {

    public String id;
    public String nickname;
    public String pos;
    public String hits;
    // "1" marks the user's own row.
    public String isMe;

    public PredictorRow(String id, String nickname, String pos, String hits, String isMe, String unused1, String unused2, String unused3) {
        this.id = id;
        this.nickname = nickname;
        this.pos = pos;
        this.hits = hits;
        this.isMe = isMe;
    }
}
