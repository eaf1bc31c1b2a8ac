package zalvirex.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain data row with two shapes. A wall row for WallAdapter (built by WallFragment from the
 * wallposts JSON and by AdLoader2 for ads) and a poll row for PollsFragment (built from the polls
 * JSON). Each constructor fills only the fields of its own shape.
 */
public class WallPost {

    // Wall row. viewType 1 is a post, 2 and 3 are ads (adData), 4 is a dismissible alert.
    public int viewType;
    public String userId;
    public String userName;
    public String mentions;
    // "t": the poster's nickname, or the title of an alert.
    public String nickname;
    // "c": the post text.
    public String text;
    public String postId;
    public String postDate;
    // "sub": the replies.
    public JSONArray subPosts;
    // "np": the new badge text, or the title colour of an alert.
    public String newBadge;
    // "bp": "0" for a normal post, "1" for a blocked one, or the background colour of an alert.
    public String accentColor;
    public String likes;
    public String dislikes;
    public String myLike;
    // "pop": "1" shows the pin icon.
    public String pinned;
    public String postType;
    public String photoUrl;
    public String linkUrl;
    public String linkText;
    public String linkType;
    // "pa": the photo state.
    public String linkImage;
    // Set to 1 once the ad impression has been reported.
    public int impressionSent;
    public JSONObject adData;
    // "isalert": "1" shows the post without its header and reply bar, in the highlighted style.
    public String hidden;
    public String rating;
    // "allowe": "1" offers the edit button.
    public String canLike;
    public String editTimeout;
    public String edited;
    public String starCount;
    public String starColor;
    public String verified;
    public String verifiedColor;
    public String extraText;

    // Poll row.
    public String type;
    public String title;
    public String id;
    public String voted;
    public JSONArray questions;
    public String sby;
    public String purlt;
    public String purl;

    public WallPost(int viewType, String uid, String uname, String mentions, String title, String text, String pid,
                    String date, JSONArray replies, String np, String bp, String likes, String nolikes, String mylike,
                    String pop, String pformat, String img, String furl, String furlt, String furltype, String pa,
                    int impressionSent, JSONObject adData, String isalert, String myrep, String allowe,
                    String allowetime, String edited, String mystar, String mystarclr, String isver, String vericlr,
                    String pstxt) {
        this.viewType = viewType;
        this.userId = uid;
        this.userName = uname;
        this.mentions = mentions;
        this.nickname = title;
        this.text = text;
        this.postId = pid;
        this.postDate = date;
        this.subPosts = replies;
        this.newBadge = np;
        this.accentColor = bp;
        this.likes = likes;
        this.dislikes = nolikes;
        this.myLike = mylike;
        this.pinned = pop;
        this.postType = pformat;
        this.photoUrl = img;
        this.linkUrl = furl;
        this.linkText = furlt;
        this.linkType = furltype;
        this.linkImage = pa;
        this.impressionSent = impressionSent;
        this.adData = adData;
        this.hidden = isalert;
        this.rating = myrep;
        this.canLike = allowe;
        this.editTimeout = allowetime;
        this.edited = edited;
        this.starCount = mystar;
        this.starColor = mystarclr;
        this.verified = isver;
        this.verifiedColor = vericlr;
        this.extraText = pstxt;
    }

    public WallPost(String type, String title, String id, String voted, JSONArray questions, String sby,
                    String purlt, String purl) {
        this.type = type;
        this.title = title;
        this.id = id;
        this.voted = voted;
        this.questions = questions;
        this.sby = sby;
        this.purlt = purlt;
        this.purl = purl;
    }
}
