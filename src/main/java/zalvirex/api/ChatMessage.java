package zalvirex.api;

/**
 * One row of the chat list in FriendsMessagesChat, shown by MessageAdapter. rowKind 1 is a message
 * (type 1 from the other user, 2 the user's own), 2 a filler row, 3 a date label (carried in time)
 * and -1 the "load previous" row. status 1 means sent and 3 failed; guid ties a row sent from this
 * device to its SendMessageTask. The other constructor arguments are read nowhere and are not
 * kept.
 */
public class ChatMessage {
    String title;
    int type;
    int rowKind;
    String time;
    int status;
    String guid;

    ChatMessage(long id, String title, int arg3, int type, int arg5, int arg6, int rowKind, String sender, String receiver, int verified,
                String time, int status, int arg13, int arg14, int arg15, int arg16, String arg17, int arg18, String guid) {
        this.title = title;
        this.type = type;
        this.rowKind = rowKind;
        this.time = time;
        this.status = status;
        this.guid = guid;
    }
}
