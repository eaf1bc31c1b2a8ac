package zalvirex.api;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the rows of FriendsMessagesChat: the other user's messages under their nickname, the
 * user's own messages with their status (tapping a failed one sends it again), date labels, the
 * "load previous" row and filler rows, which stay empty.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<ChatMessage> messages;
    String nickname;
    int paddingPx;
    private ReplyListener retryListener;
    private LoadMoreListener loadMoreListener;

    MessageAdapter(List<ChatMessage> messages, String nickname, int paddingPx) {
        this.messages = messages;
        this.nickname = nickname;
        this.paddingPx = paddingPx;
    }

    public void setOnRetryListener(ReplyListener retryListener) {
        this.retryListener = retryListener;
    }

    public void setOnItemClickListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        switch (viewType) {
            case INCOMING:
                v = inflater.inflate(R.layout.message_row_in, parent, false);
                v.setPadding(paddingPx, v.getPaddingTop(), paddingPx, v.getPaddingBottom());
                return new MessageViewHolder(v);
            case OUTGOING:
                v = inflater.inflate(R.layout.message_row_out, parent, false);
                v.setPadding(paddingPx, v.getPaddingTop(), paddingPx, v.getPaddingBottom());
                return new MessageViewHolder(v);
            case TIME:
                return new LabelViewHolder(inflater.inflate(R.layout.message_row_time, parent, false));
            case MORE:
                return new LabelViewHolder(inflater.inflate(R.layout.message_row_more, parent, false));
            default:
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        switch (holder.getItemViewType()) {
            case INCOMING:
                MessageViewHolder inHolder = (MessageViewHolder) holder;
                inHolder.nicknameText.setText(nickname);
                inHolder.messageText.setText(message.title);
                inHolder.timeText.setText(message.time);
                break;
            case OUTGOING:
                MessageViewHolder outHolder = (MessageViewHolder) holder;
                outHolder.messageText.setText(message.title);
                outHolder.timeText.setText(message.time);
                if (message.status == 3) {
                    outHolder.statusText.setText("Failed. Tap to retry");
                    outHolder.statusText.setTextColor(Color.RED);
                    outHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (retryListener != null) {
                                retryListener.onRetry(message.title, holder.getAdapterPosition(), message.guid);
                            }
                        }
                    });
                } else {
                    outHolder.statusText.setText("Sent");
                    outHolder.statusText.setTextColor(Color.GRAY);
                    outHolder.itemView.setOnClickListener(null);
                }
                break;
            case TIME:
                ((LabelViewHolder) holder).label.setText(message.time);
                break;
            case MORE:
                ((LabelViewHolder) holder).label.setText(message.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        int row = holder.getAdapterPosition();
                        // scroll is the number of rows from this one to the end of the list.
                        if (loadMoreListener != null && row != RecyclerView.NO_POSITION) {
                            loadMoreListener.onItemClick(row, getItemCount() - row);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Sets the status of the row sent under guid (1 sent, 3 failed) and redraws it.
     */
    public void updateStatus(String guid, int status) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).guid.equals(guid)) {
                messages.get(i).status = status;
                notifyItemChanged(i);
                return;
            }
        }
    }

    private static final int INCOMING = 0;
    private static final int OUTGOING = 1;
    private static final int TIME = 2;
    private static final int MORE = 3;
    private static final int FILLER = 4;

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        switch (message.rowKind) {
            case 1:
                return message.type == 2 ? OUTGOING : INCOMING;
            case 3:
                return TIME;
            case -1:
                return MORE;
            default:
                return FILLER;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView nicknameText;
        TextView messageText;
        TextView timeText;
        TextView statusText;

        MessageViewHolder(View v) {
            super(v);
            nicknameText = (TextView) v.findViewById(R.id.chatnickname);
            messageText = (TextView) v.findViewById(R.id.chatmsg);
            timeText = (TextView) v.findViewById(R.id.chattime);
            statusText = (TextView) v.findViewById(R.id.chatstatus);
        }
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        LabelViewHolder(View v) {
            super(v);
            label = (TextView) v;
        }
    }

    public interface ReplyListener {
        void onRetry(String message, int row, String msgGuid);
    }

    public interface LoadMoreListener {
        void onItemClick(int row, int scroll);
    }
}
