/*
 * Binds a list of Friend records to RecyclerView rows. Each row shows the friend's nickname and
 * user name, plus action buttons chosen by the friend's status. Tapping either name opens the
 * ViewUser screen when the network is available. The buttons do no work themselves: they call
 * whichever of the four listener interfaces the host registered through the setters. Each call
 * passes the friend's numeric id and, for delete and unfriend, the row's current adapter position,
 * which the host can pass on to removeItem.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {
    /**
     * The list given to the constructor is kept by reference, so removeItem also changes the
     * caller's list and getItemCount reflects it.
     */
    List<Friend> items;
    /**
     * Each listener may stay null, and a click whose listener is unset does nothing.
     */
    private MessageListener messageListener;
    private AcceptListener acceptListener;
    private DeleteRequestListener deleteListener;
    private UnfriendListener unfriendListener;

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    public void setDeleteListener(DeleteRequestListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setUnfriendListener(UnfriendListener unfriendListener) {
        this.unfriendListener = unfriendListener;
    }

    public FriendsAdapter(List<Friend> items) {
        this.items = items;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FriendViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.frienditemview, viewGroup, false));
    }

    public void onBindViewHolder(FriendViewHolder friendViewHolder, int i) {
        bindFriend(friendViewHolder, i);
    }

    /**
     * Status -1 shows the status text and the delete button, 0 turns messageButton into Accept,
     * and 1 shows Unfriend plus Message; any other status shows only the two names.
     */
    public void bindFriend(final FriendViewHolder holder, final int position) {
        try {
            // Holders are recycled, so every optional view is hidden first and only those for this
            // friend's status are shown again; without this reset a row could keep buttons from
            // the friend it showed before.
            holder.statusText.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.unfriendButton.setVisibility(View.GONE);
            holder.messageButton.setVisibility(View.GONE);
            holder.nameText.setText(this.items.get(position).nickname);
            holder.usernameText.setText(this.items.get(position).userName);
            final String username = this.items.get(position).userName;
            final String name = this.items.get(position).nickname;
            // userId is stored as text and parsed here: "0042" becomes 42, which the intents below
            // send back as the string "42". A value that is not a decimal long throws, and the
            // catch at the end logs it, skipping the rest of this row's binding.
            final long id = Long.parseLong(this.items.get(position).userId);
            // Both name views open the same screen with the same three extras; when offline, a
            // short toast is shown instead.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (view.getContext() != null) {
                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                            Intent intent = new Intent(view.getContext(), ViewUser.class);
                            intent.putExtra("uid", id + "");
                            intent.putExtra("uname", username);
                            intent.putExtra("nname", name);
                            view.getContext().startActivity(intent);
                            return;
                        }
                        AppUtils.showShortToast("Cannot view user in offline mode", view.getContext());
                    }
                }
            });
            holder.usernameText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (view.getContext() != null) {
                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                            Intent intent = new Intent(view.getContext(), ViewUser.class);
                            intent.putExtra("uid", id + "");
                            intent.putExtra("uname", username);
                            intent.putExtra("nname", name);
                            view.getContext().startActivity(intent);
                            return;
                        }
                        AppUtils.showShortToast("Cannot view user in offline mode", view.getContext());
                    }
                }
            });
            if (this.items.get(position).status == -1) {
                holder.statusText.setText("Pending\nAcceptance");
                holder.statusText.setVisibility(View.VISIBLE);
                holder.deleteButton.setText("Delete Request");
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The position is read at click time so that it matches this friend's
                        // current index after earlier rows are removed.
                        int current = holder.getAdapterPosition();
                        if (FriendsAdapter.this.deleteListener != null && current != RecyclerView.NO_POSITION) {
                            FriendsAdapter.this.deleteListener.onDelete(id, current);
                        }
                    }
                });
            }
            if (this.items.get(position).status == 0) {
                holder.messageButton.setText("Accept");
                holder.messageButton.setVisibility(View.VISIBLE);
                holder.messageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Accept and Message pass the id, nickname and user name rather than a
                        // position, so the host identifies the friend by id.
                        if (FriendsAdapter.this.acceptListener != null) {
                            FriendsAdapter.this.acceptListener.onAccept(id, name, username);
                        }
                    }
                });
            }
            if (this.items.get(position).status == 1) {
                holder.unfriendButton.setText("Unfriend");
                holder.unfriendButton.setVisibility(View.VISIBLE);
                holder.unfriendButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Same click-time lookup as the delete button; NO_POSITION, returned while
                        // the row is being removed or the data reset, makes the click a no-op.
                        int current = holder.getAdapterPosition();
                        if (FriendsAdapter.this.unfriendListener != null && current != RecyclerView.NO_POSITION) {
                            FriendsAdapter.this.unfriendListener.onUnfriend(id, current, name);
                        }
                    }
                });
                // For status 1, the same messageButton that reads Accept for status 0 is reused as
                // Message, and this click listener replaces any earlier one.
                holder.messageButton.setText("Message");
                holder.messageButton.setVisibility(View.VISIBLE);
                holder.messageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (FriendsAdapter.this.messageListener != null) {
                            FriendsAdapter.this.messageListener.onMessage(id, name, username);
                        }
                    }
                });
            }
            // Night-mode colors are set on each bind while AppConfig.nightMode is true.
            if (AppConfig.nightMode) {
                holder.nameText.setTextColor(Color.WHITE);
                holder.statusText.setTextColor(Color.LTGRAY);
                holder.unfriendButton.setTextColor(Color.LTGRAY);
                holder.messageButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                holder.deleteButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            }
        } catch (Exception e) {
            Log.d("jh", e.toString());
        }
    }

    /**
     * Removes the row at position from the shared list and redraws every row; a position outside
     * 0..size-1 makes List.remove throw IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so bindFriend can set them without
     * repeated findViewById calls; in night mode the card background color is also set here, once
     * per holder.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        Button deleteButton;
        Context context;
        TextView nameText;
        Button messageButton;
        Button unfriendButton;
        TextView statusText;
        TextView usernameText;

        FriendViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameText = (TextView) itemView.findViewById(R.id.fname);
            this.statusText = (TextView) itemView.findViewById(R.id.fstatus);
            this.usernameText = (TextView) itemView.findViewById(R.id.fusername);
            this.deleteButton = (Button) itemView.findViewById(R.id.factiondelrequest);
            this.unfriendButton = (Button) itemView.findViewById(R.id.factionunfriend);
            this.messageButton = (Button) itemView.findViewById(R.id.factionmsg);
            if (AppConfig.nightMode) {
                itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
        }
    }

    public interface UnfriendListener {
        /**
         * position is the adapter position read at click time, suitable for passing to removeItem.
         */
        void onUnfriend(long uid, int position, String name);
    }

    public interface DeleteRequestListener {
        void onDelete(long uid, int position);
    }

    public interface AcceptListener {
        void onAccept(long uid, String name, String uname);
    }

    public interface MessageListener {
        void onMessage(long uid, String name, String uname);
    }
}
