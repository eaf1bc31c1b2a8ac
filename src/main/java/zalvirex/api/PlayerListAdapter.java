/*
 * Binds LineupItem rows to a player layout with a name, info line, optional rounded photo and
 * optional colored status. Field values choose the look: photoFlag and photoFile control the
 * photo, inUse dims the row, type equal to "label" turns it into a bold header, and status and
 * statusColor set the status. Night mode then overrides the text colors.
 */
package zalvirex.api;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class PlayerListAdapter extends RecyclerView.Adapter<PlayerListAdapter.PlayerHolder> {

    public static class PlayerHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView photoView;
        TextView statusView;
        LinearLayout backLayout;

        PlayerHolder(View itemView) {
            super(itemView);
            infoView = (TextView) itemView.findViewById(R.id.lineup_playerinfo);
            nameView = (TextView) itemView.findViewById(R.id.countryname);
            statusView = (TextView) itemView.findViewById(R.id.pstatus);
            photoView = (ImageView) itemView.findViewById(R.id.pimage1);
            backLayout = (LinearLayout) itemView.findViewById(R.id.backlayout);

            // Applied once when the holder is created, so rows recycled after a night-mode change
            // keep their old background.
            if (AppConfig.nightMode) {
                backLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
        }
    }

    List<LineupItem> items;

    PlayerListAdapter(List<LineupItem> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PlayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_item, parent, false);
        PlayerHolder si = new PlayerHolder(v);
        return si;
    }

    @Override
    public void onBindViewHolder(final PlayerHolder holder, int position) {
        holder.nameView.setText(items.get(position).playerName);
        holder.infoView.setText(items.get(position).playerInfo);
        // The photo shows only when photoFlag is "1" and photoFile is not empty. For example,
        // photoFile "p7.png" loads baseUrl + "/players/" + teamCode + "/p7.png". Every other case
        // hides the photo, so a recycled row does not show the previous player's image.
        if (items.get(position).photoFlag.equals("1")) {
            if (!items.get(position).photoFile.equals("")) {
                holder.photoView.setVisibility(View.VISIBLE);
                String photourl = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + items.get(position).photoFile;
                Glide.with(holder.itemView.getContext())
                        .load(photourl)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .transform(new RoundedTransformation(16, 0))
                                .placeholder(R.drawable.nophoto)
                        )
                        .into(holder.photoView);
            } else {
                holder.photoView.setVisibility(View.GONE);
            }
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        // inUse "1" dims the photo to half opacity and grays the name; otherwise both are reset, which
        // clears the state left by a previous binding.
        if (items.get(position).inUse.equals("1")) {
            holder.photoView.setAlpha(0.5f);
            holder.nameView.setTextColor(Color.LTGRAY);
        } else {
            holder.photoView.setAlpha(1.0f);
            holder.nameView.setTextColor(Color.BLACK);
        }

        // Label rows show only the bold name; the info line is hidden.
        if (items.get(position).type.equals("label")) {
            holder.nameView.setTypeface(null, Typeface.BOLD);
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.nameView.setTypeface(null, Typeface.NORMAL);
            holder.infoView.setVisibility(View.VISIBLE);
        }

        if (items.get(position).status.equals("")) {
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.statusView.setText(items.get(position).status);
            holder.statusView.setVisibility(View.VISIBLE);
            // statusColor is parsed with Color.parseColor; an invalid value falls back to black and
            // an empty one to the layout's red, so a recycled row does not keep its previous color.
            if (items.get(position).statusColor.length() > 0) {
                try {
                    int color = Color.parseColor(items.get(position).statusColor);
                    holder.statusView.setTextColor(color);
                } catch (Exception ex) {
                    holder.statusView.setTextColor(Color.BLACK);
                }
            } else {
                holder.statusView.setTextColor(Color.parseColor("#D32F2F"));
            }
        }

        // This must run after the inUse check above, because it replaces the name color set there with
        // night-mode colors.
        if (AppConfig.nightMode) {
            if (items.get(position).inUse.equals("1")) {
                holder.infoView.setTextColor(Color.DKGRAY);
                holder.nameView.setTextColor(Color.DKGRAY);
            } else {
                holder.infoView.setTextColor(Color.LTGRAY);
                holder.nameView.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the item stored at that index of the list the adapter was given.
     */
    public LineupItem getItem(int position){
        return items.get(position);
    }
}
