/*
 * Shows a RecyclerView list of checkbox rows, each with a filter button, built from ListItem
 * entries. Each row's score string is the key throughout. It looks up the initial checked state in
 * AppConfig.sharedCache, and it is passed to both listeners. The owner registers the listeners
 * through the setters and reacts to clicks and check changes. The adapter itself never writes the
 * cache, so a toggled state persists across rebinds only if the owner stores it there.
 */
package zalvirex.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.CheckItemHolder> {
    // set up list checkbox item click interface
    public interface ItemClickListener {
        void onItemClick(String key, String value);
    }

    /**
     * May stay null; the click handler checks for null before every call, so clicks are ignored
     * until a listener is set.
     */
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // set up checked item change interface
    public interface ItemCheckListener {
        void onItemChecked(String key, boolean isChecked);
    }

    /**
     * Same null rule as itemClickListener: check changes are dropped while no listener is set.
     */
    private ItemCheckListener itemCheckListener;

    public void setItemCheckListener(ItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    /**
     * The list is kept as passed, not copied, so changes the owner makes to it show up only after
     * it notifies the adapter.
     */
    List<ListItem> items;

    ItemListAdapter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CheckItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot must be false, because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsitem, parent, false);
        CheckItemHolder cih = new CheckItemHolder(v);
        return cih;
    }

    @Override
    public void onBindViewHolder(final CheckItemHolder holder, int position) {
        // set initial text
        holder.checkBox.setText(items.get(position).text);

        // set initial color
        if (AppConfig.nightMode) {
            // In night mode the label is light gray and the checkbox tint goes from light gray
            // when unchecked to white when checked. Day mode keeps the default text color and
            // tints checked boxes with AppConfig.primaryColor.
            holder.checkBox.setTextColor(Color.LTGRAY);
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}};
            int[] thumbColors = new int[]{
                    Color.LTGRAY,
                    Color.WHITE};

            CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(states, thumbColors));

        } else {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}};
            int[] trackColors = new int[]{
                    Color.LTGRAY,
                    AppConfig.primaryColor};

            CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(states, trackColors));
        }

        // Captured as finals so the click and check callbacks below report this row's values, even
        // after the holder is reused for another position.
        final String score = items.get(position).score;
        final String text = items.get(position).text;

        holder.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClickListener != null){
                    // The score is passed as the key and the row text as the value.
                    itemClickListener.onItemClick(score, text);
                }
            }
        });

        // items are checked unless the cache holds a value other than "1"
        holder.checkBox.setOnCheckedChangeListener(null);
        if (AppConfig.sharedCache.containsKey(score)) {
            if (AppConfig.sharedCache.get(score).equals("1")) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setChecked(true);
        }

        // The listener is attached only after the checked state has been set, so the setChecked
        // calls above do not report to itemCheckListener from this binding.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(itemCheckListener != null){
                    itemCheckListener.onItemChecked(score, isChecked);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the checkbox and filter button looked up once per inflated row, so a rebind does not
     * search the view tree again.
     */
    public static class CheckItemHolder extends RecyclerView.ViewHolder {
        Context context;
        CheckBox checkBox;
        ImageButton filterButton;

        CheckItemHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            checkBox = (CheckBox) itemView.findViewById(R.id.lschbox);
            filterButton = (ImageButton) itemView.findViewById(R.id.lsfilter);
        }
    }
}
