/*
 * Binds LineupItem rows to a player layout with a name, info line, optional rounded photo and
 * optional colored status. Field values choose the look: j and g control the photo, v dims the
 * row, a equal to "label" turns it into a bold header, and x and y set the status. Night mode then
 * overrides the text colors.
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
            infoView = (TextView) itemView.findViewById(AppResources.IdRes.lineup_playerinfo);
            nameView = (TextView) itemView.findViewById(AppResources.IdRes.countryname);
            statusView = (TextView) itemView.findViewById(AppResources.IdRes.pstatus);
            photoView = (ImageView) itemView.findViewById(AppResources.IdRes.pimage1);
            backLayout = (LinearLayout) itemView.findViewById(AppResources.IdRes.backlayout);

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
        View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.player_item, parent, false);
        PlayerHolder si = new PlayerHolder(v);
        return si;
    }

    @Override
    public void onBindViewHolder(final PlayerHolder holder, int position) {
        holder.nameView.setText(items.get(position).d);
        holder.infoView.setText(items.get(position).h);
        // The photo shows only when j is "1" and g is not empty. For example, g "p7.png" loads
        // baseUrl + "/players/" + deviceId + "/p7.png". Every other case hides the photo, so a
        // recycled row does not show the previous player's image.
        if (items.get(position).j.equals("1")) {
            if (!items.get(position).g.equals("")) {
                holder.photoView.setVisibility(View.VISIBLE);
                String photourl = AppConfig.baseUrl + "/players/" + AppConfig.deviceId + "/" + items.get(position).g;
                Glide.with(holder.itemView.getContext())
                        .load(photourl)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .a(new RoundedTransformation(16, 0))
                                .a(AppResources.DrawableRes.nophoto)
                        )
                        .into(holder.photoView);
            } else {
                holder.photoView.setVisibility(View.GONE);
            }
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        // v "1" dims the photo to half opacity and grays the name; otherwise both are reset, which
        // clears the state left by a previous binding.
        if (items.get(position).v.equals("1")) {
            holder.photoView.setAlpha(0.5f);
            holder.nameView.setTextColor(Color.LTGRAY);
        } else {
            holder.photoView.setAlpha(1.0f);
            holder.nameView.setTextColor(Color.BLACK);
        }

        // Label rows show only the bold name; the info line is hidden.
        if (items.get(position).a.equals("label")) {
            holder.nameView.setTypeface(null, Typeface.BOLD);
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.nameView.setTypeface(null, Typeface.NORMAL);
            holder.infoView.setVisibility(View.VISIBLE);
        }

        if (items.get(position).x.equals("")) {
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.statusView.setText(items.get(position).x);
            holder.statusView.setVisibility(View.VISIBLE);
            // y is parsed with Color.parseColor, and an invalid value falls back to black. When y
            // is empty the status color is left unchanged, so a recycled row keeps its previous
            // color.
            if (items.get(position).y.length() > 0) {
                try {
                    int color = Color.parseColor(items.get(position).y);
                    holder.statusView.setTextColor(color);
                } catch (Exception ex) {
                    holder.statusView.setTextColor(Color.BLACK);
                }
            }
        }

        // This must run after the v check above, because it replaces the name color set there with
        // night-mode colors.
        if (AppConfig.nightMode) {
            if (items.get(position).v.equals("1")) {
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
