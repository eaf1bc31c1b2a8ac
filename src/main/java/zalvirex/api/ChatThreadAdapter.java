/*
 * Binds a list of ChatThread rows to a RecyclerView, taking each row's layout from its viewType.
 * Binding fills the names, last message and date, applies night-mode colors from AppConfig, bolds
 * and counts unread messages, and shows a blocked icon. The list is held by reference, so a caller
 * that changes it must also notify the adapter.
 */
package zalvirex.api;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ChatThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    List<ChatThread> threads;



    ChatThreadAdapter(List<ChatThread> threads) {
        this.threads = threads;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    /**
     * Only type 1 yields a holder. For any other type the holder stays null, so every thread given
     * to this adapter needs viewType 1 to be shown.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,int type){
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (type) {
            case 1:
                view = inflater.inflate(R.layout.message_thread,parent,false);
                viewHolder = new ChatThreadViewHolder(view);
                break;

            default:
                break;
        }
        return viewHolder;
    }
    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder,int position)
    {
        // Dispatches on the holder's type rather than reading the item again; it matches
        // getItemViewType for the same position.
        switch (holder.getItemViewType()) {
            case 1:
                final ChatThreadViewHolder threadHolder = (ChatThreadViewHolder) holder;

                    threadHolder.nicknameView.setText(threads.get(position).nickname);
                    threadHolder.userNameView.setText(threads.get(position).userName);

                // The partner id, turned into text, is compared with userId. When they
                // match, the last message gets a "Me: " prefix and is never shown in bold.
                if(threads.get(position).getPartnerIdText().equals(AppConfig.userId)){
                    threadHolder.lastMessageView.setText("Me: "+threads.get(position).lastMessage);
                }else {
                    threadHolder.lastMessageView.setText(threads.get(position).lastMessage);
                }


                // Text colors are changed only in night mode; otherwise the layout's own colors
                // stand.
                if(AppConfig.nightMode) {
                    threadHolder.nicknameView.setTextColor(Color.WHITE);
                    threadHolder.lastMessageView.setTextColor(Color.LTGRAY);
                }



                // Both branches set a typeface, so a recycled holder never carries bold over from
                // an earlier row.
                if(threads.get(position).unreadCount > 0 && !threads.get(position).getPartnerIdText().equals(AppConfig.userId)) {
                    threadHolder.lastMessageView.setTypeface(Typeface.DEFAULT_BOLD);
                }else{
                    threadHolder.lastMessageView.setTypeface(Typeface.DEFAULT);
                }

                threadHolder.lastDateView.setText(threads.get(position).lastDate);




                // A count of 0 or less hides the badge with GONE so it takes no space; an
                // unreadCount of 3 shows "3".
                if(threads.get(position).unreadCount > 0) {
                    threadHolder.unreadView.setText("" + threads.get(position).unreadCount);
                    threadHolder.unreadView.setVisibility(View.VISIBLE);
                    // The dark badge text color and background are set only when the badge is
                    // shown.
                    if(AppConfig.nightMode) {
                        threadHolder.unreadView.setTextColor(AppConfig.lightTextColor);
                        threadHolder.unreadView.setBackgroundResource(R.drawable.roundshapealert_dark_mode);
                    }
                }else{
                    threadHolder.unreadView.setVisibility(View.GONE);
                }

                // Only the value 1 counts as blocked; any other value hides the icon.
                if(threads.get(position).isBlocked == 1) {
                    threadHolder.blockedIcon.setVisibility(View.VISIBLE);
                }else{
                    threadHolder.blockedIcon.setVisibility(View.GONE);
                }


                break;


            default:
                // Do nothing
                break;
        }
    }
    @Override
    public int getItemViewType ( int position){

        // Feeds onCreateViewHolder's type parameter, so the row's layout comes from this field.
        return threads.get(position).viewType;
    }
    @Override
    public int getItemCount(){
        return threads.size();
    }

    /**
     * Each holder looks up its row views once. The night-mode background is set when the holder is
     * created, so a later change to AppConfig.nightMode affects only holders created afterwards.
     */
    public static class ChatThreadViewHolder extends RecyclerView.ViewHolder {
        TextView nicknameView;
        TextView userNameView;
        TextView lastDateView;
        TextView lastMessageView;
        ImageView blockedIcon;
        TextView unreadView;

        ChatThreadViewHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.pnickname);
            userNameView = (TextView) itemView.findViewById(R.id.wuser);
            lastDateView = (TextView) itemView.findViewById(R.id.mlastdate);
            lastMessageView = (TextView) itemView.findViewById(R.id.pmsg);
            blockedIcon = (ImageView) itemView.findViewById(R.id.blockeduser);
            unreadView = (TextView) itemView.findViewById(R.id.chat_unreadmsg_counter);

                    if(AppConfig.nightMode){
                        itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
                    }


        }
    }

    /**
     * Returns null for negative positions such as RecyclerView.NO_POSITION (-1); a position at or
     * past the list size still throws from List.get.
     */
    public ChatThread getThread(int position){

        if(position > -1) {
            return threads.get(position);
        }else {

            return null;
        }
    }
}
