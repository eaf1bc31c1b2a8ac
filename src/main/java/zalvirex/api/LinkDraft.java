/*
 * Holds one link record in package-private fields filled only by its constructor, which assigns
 * every field, so the initial values declared on the fields never survive construction.
 */
package zalvirex.api;

public class LinkDraft {
    long dateMillis = 0;
    int flag = 0;
    int kind = 1;
    long place = 0;
    int rank = 0;
    int state = 0;
    String title, url, logo;
    int count = 0;
    int sourceType;
    int width;
    int index = 0;
    String image;
    long updatedMillis = 0;
    int visible = 1;
    int sourceId;
    String label;
    String note = "";

    LinkDraft(long updated, String titleText, int sourceType, int pos,
              int height, int status, int vis, String linkUrl, String logoName,
              int viewsCount, String previewImage,
              int rowState, int listVisibility, int role, long pdate,
              long dateMillis, String textLabel, int headerIndex, String noteText) {
        // Several arguments land in fields with different names: sourceType goes to sourceId, pos
        // to sourceType, height to width, status to flag, viewsCount to rank, rowState to kind,
        // listVisibility to state, role to count, updated to place and pdate to updatedMillis.
        this.sourceId = sourceType;
        this.sourceType = pos;
        this.width = height;
        this.title  = titleText;
        this.flag = status;
        this.visible = vis;
        this.url = linkUrl;
        this.logo = logoName;
        this.rank = viewsCount;
        this.image = previewImage;
        this.kind = rowState;
        this.state = listVisibility;
        this.count = role;
        this.place  = updated;
        this.updatedMillis = pdate;
        this.dateMillis = dateMillis;
        this.label=textLabel;
        this.index = headerIndex;
        this.note=noteText;
    }
}
