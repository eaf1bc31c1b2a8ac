package zalvirex.api;

/**
 * One user row: a friend (FriendsAdapter) or a user, voter or hashtag row (LikeListAdapter,
 * LikeNoLikeAdapter). viewType 1 is a user row and 2 a label row in LikeListAdapter.
 */
public class Friend {
    int viewType;
    String userId;
    String userName;
    String nickname;
    /** Text shown in place of the vote button while a request runs; "" shows none. */
    String statusText;
    /** The like type ("1" like, "2" dislike) or the vote whose icon LikeListAdapter shows. */
    String vote;
    String requestStatus;
    /** "1" for a verified user. */
    String verified;
    /** Friend state: -1 pending outgoing request, 0 incoming request, 1 friend. */
    int status;

    Friend(int viewType, String userId, String userName, String nickname, String rowId, String statusText, String vote, String requestStatus, String verified) {
        this.viewType = viewType;
        this.userId = userId;
        this.userName = userName;
        this.nickname = nickname;
        this.statusText = statusText;
        this.vote = vote;
        this.requestStatus = requestStatus;
        this.verified = verified;
    }

    /** The friend list's row; the id is kept as text like the other rows' ids. */
    Friend(int viewType, long userId, String userName, String nickname, int status, String extra) {
        this.viewType = viewType;
        this.userId = String.valueOf(userId);
        this.userName = userName;
        this.nickname = nickname;
        this.status = status;
    }
}
