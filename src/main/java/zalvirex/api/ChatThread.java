/*
 * Holds one conversation row for ChatThreadAdapter: ids and times as longs, display text as
 * strings, and int counters and flags for unread messages and blocking.
 */
package zalvirex.api;

public class ChatThread {
        /**
         * ChatThreadAdapter uses this as the row's view type, and only type 1 is created and bound
         * there.
         */
        int viewType = 1;

        String lastMessage = "";
        String lastDate = "";
        String draft = "";
        String nickname = "";
        String userName = "";

        long threadId;
        long partnerId;
        long createdTime;
        long lastTime;
        int extraFlag = 0;
        int unreadCount = 0;
        int isBlocked = 0;



        ChatThread(int viewType, long threadId, long partnerId, long createdTime, String lastMessage,String lastDate, long lastTime, String userName, String nickname, int unreadCount, int isBlocked) {
                this.viewType = viewType;
                this.lastMessage = lastMessage;
                this.draft = draft;
                this.threadId = threadId;
                this.partnerId = partnerId;
                this.createdTime = createdTime;
                this.lastDate = lastDate;
                this.lastTime = lastTime;
                this.userName = userName;
                this.nickname = nickname;
                this.extraFlag = extraFlag;
                this.unreadCount = unreadCount;
                this.isBlocked = isBlocked;
        }

        /**
         * String concatenation gives the decimal form, so partnerId 42 becomes "42".
         * ChatThreadAdapter compares that text with AppConfig.userId.
         */
        public String getPartnerIdText(){
                return ""+partnerId;
        }

        public String getLastTimeText(){
                return ""+lastTime;
        }
}
