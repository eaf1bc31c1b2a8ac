/*
 * Shows a list of Friend entries as RecyclerView rows. Each row has a like or no-like icon chosen
 * by the entry's vote, plus the nickname and user name, and the signed-in user's own nickname is
 * shown in bold. In night mode, set through AppConfig, row backgrounds are set when holders are
 * created and nicknames turn white when bound.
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

public class LikeNoLikeAdapter extends RecyclerView.Adapter<LikeNoLikeAdapter.LikeViewHolder> {

    /**
     * Holds the caller's list by reference. Changes to it need the matching notify call before the
     * rows update.
     */
    List<Friend> items;

    LikeNoLikeAdapter(List<Friend> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.likenolikervitem, parent, false);
        LikeViewHolder pvh = new LikeViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(LikeViewHolder holder, int position) {
        // A vote of "1" shows ilike and "2" shows nolike. Any other value sets no icon, so a
        // recycled holder keeps the icon it last showed. A null vote throws on equals.
        if (items.get(position).vote.equals("1")) {
            holder.iconView.setImageResource(R.drawable.ilike);
        }
        if (items.get(position).vote.equals("2")) {
            holder.iconView.setImageResource(R.drawable.nolike);
        }
        // The empty-nickname check keeps rows from turning bold when the signed-in nickname is ""
        // and an entry's nickname is also "".
        if (items.get(position).nickname.equals(AppConfig.userNickname) && !AppConfig.userNickname.equals("")) {
            holder.nicknameView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.nicknameView.setTypeface(Typeface.DEFAULT);
        }
        holder.nicknameView.setText(items.get(position).nickname);
        holder.userView.setText(items.get(position).userName);
        // The nickname color is set only when nightMode is true.
        if (AppConfig.nightMode) {
            holder.nicknameView.setTextColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LikeViewHolder extends RecyclerView.ViewHolder {

        TextView nicknameView;
        TextView userView;
        ImageView iconView;

        LikeViewHolder(View itemView) {
            super(itemView);
            // The three views are looked up once per holder and reused on every bind.
            nicknameView = (TextView) itemView.findViewById(R.id.lnolnickname);
            userView=(TextView)itemView.findViewById(R.id.lnoluser);
            iconView = (ImageView) itemView.findViewById(R.id.lnolicon);
            // This runs only when a holder is created, so toggling nightMode changes the
            // background of new holders only.
            if (AppConfig.nightMode) {
                itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
        }
    }
}
