/*
 * Drives a RecyclerView of Fixture rows whose layout depends on each fixture's viewType.
 * getItemViewType returns viewType, onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder sends the holder to the bind method for that type. Match rows report
 * prediction choices through MatchClickListener. Result rows build a row of colored letter cells
 * and, when arrowMode is above zero, an arrow button that fires ArrowClickListener. The viewType
 * values used in the two switches must stay the same.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MatchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Match holder used for view types 2 and 4; it wraps a MatchBox found in the inflated layout.
     */
    public static class MatchHolder extends RecyclerView.ViewHolder {
        Context context;
        MatchBox matchView;

        MatchHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            matchView = (MatchBox) itemView.findViewById(R.id.mbox);
        }
    }

    public static class CollapsedMatchHolder extends RecyclerView.ViewHolder {
        Context context;
        MatchBoxCollapsed collapsedView;

        CollapsedMatchHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            collapsedView = (MatchBoxCollapsed) itemView.findViewById(R.id.mboxc);
        }
    }

    public static class LabelHolder extends RecyclerView.ViewHolder {
        Context context;

        TextView labelView;

        LabelHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            labelView = (TextView) itemView.findViewById(R.id.rvlblitem);
        }
    }

    /**
     * Background is chosen once, when the holder is created: the night-mode card color or a
     * bordered panel drawable. Rows recycled after a mode change keep the old background.
     */
    public static class ResultHolder extends RecyclerView.ViewHolder {
        Context context;
        LinearLayout rowLayout;

        ResultHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            rowLayout = (LinearLayout) itemView.findViewById(R.id.resrowid);
            if (AppConfig.nightMode) {
                rowLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            } else {
                rowLayout.setBackgroundResource(R.drawable.panelborder);
            }
        }
    }

    public static class SpacerHolder extends RecyclerView.ViewHolder {
        Context context;

        SpacerHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
        }
    }

    public interface MatchClickListener {
        /**
         * fixidx is always passed as 0 by the bind methods below.
         */
        void onMatchClick(String fixidStr, String newpred, int fixidx);
    }

    private MatchClickListener matchListener;

    public void setMatchListener(MatchClickListener featureListener) {
        this.matchListener = featureListener;
    }

    public interface ArrowClickListener {
        void onArrowClick();
    }

    private ArrowClickListener arrowListener;

    public void setArrowListener(ArrowClickListener arrowListener) {
        this.arrowListener = arrowListener;
    }

    /**
     * Each Fixture's viewType decides its row type, options holds the dot-separated result letters,
     * and title holds the label text.
     */
    List<Fixture> items;
    Context context;
    private String label1 = "", label2 = "", label3 = "";
    /**
     * Values above zero add the arrow button to result rows.
     */
    int arrowMode = 0;

    public MatchListAdapter(List<Fixture> items, int arrow) {
        this.items = items;
        arrowMode = arrow;
        label1 = label1;
        label2 = label2;
        label3 = label3;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Overwritten with the parent's context each time a holder is created; binding uses each
        // holder's own context.
        context = parent.getContext();

        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;
        // Types 2 and 4 both use the full match layout, 3 the collapsed match, 1 a label, 0 a
        // results row and -1 a spacer. Any other viewType leaves vh null, and RecyclerView does not
        // accept a null holder.
        switch (viewType) {
            case 2:
                v = inflater.inflate(R.layout.matchrvitem, parent, false);
                vh = new MatchHolder(v);
                break;
            case 3:
                v = inflater.inflate(R.layout.matchcollapseditem, parent, false);
                vh = new CollapsedMatchHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.teamlabelrvitem, parent, false);
                vh = new LabelHolder(v);
                break;
            case 0:
                v = inflater.inflate(R.layout.resultsrow, parent, false);
                vh = new ResultHolder(v);
                break;
            case -1:
                v = inflater.inflate(R.layout.spacerow, parent, false);
                vh = new SpacerHolder(v);
                break;
            case 4:
                v = inflater.inflate(R.layout.matchrvitem, parent, false);
                vh = new MatchHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Uses the holder's view type, so the cast always matches the holder that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {

            case 2:
                bindMatch((MatchHolder) holder, position);
                break;
            case 3:
                bindCollapsedMatch((CollapsedMatchHolder) holder, position);
                break;
            case 1:
                bindLabel((LabelHolder) holder, position);
                break;
            case 0:
                bindResultRow((ResultHolder) holder, position);
                break;
            case -1:
                bindSpacer((SpacerHolder) holder, position);
                break;
            case 4:
                bindMatch((MatchHolder) holder, position);
                break;
        }
    }

    private void bindMatch(MatchHolder holder, final int position) {
        // Any exception while binding is logged, and the row keeps whatever it showed before.
        try {
            holder.matchView.setMatch(items.get(position));
            holder.matchView.setCustomEventListener(new MatchBox.PredictionListener() {
                @Override
                public void onPredictionSelected(String fixidStr, String newpred) {
                    if (matchListener != null) {
                        // Prediction choices from both the full and the collapsed match view go to
                        // the same listener.
                        matchListener.onMatchClick(fixidStr, newpred, 0);
                    }
                }
            });
        } catch (Exception ex) {
            Log.d("jh", ex.toString());
        }
    }

    private void bindCollapsedMatch(CollapsedMatchHolder holder, final int position) {
        // Unlike the other bind methods this one has no try/catch, so an exception from bind
        // propagates.
        holder.collapsedView.bind(items.get(position));
        holder.collapsedView.setCustomEventListener(new MatchBoxCollapsed.PredictionListener() {
            @Override
            public void onPredict(String fixidStr, String newpred) {

                if (matchListener != null) {
                    matchListener.onMatchClick(fixidStr, newpred, 0);
                }
            }
        });
    }

    private void bindLabel(LabelHolder holder, int position) {
        try {
            holder.labelView.setText(items.get(position).title);
            // The label color is a fixed gray in both day and night mode.
            holder.labelView.setTextColor(0xff888888);
        } catch (Exception ex) {
            Log.d("jh", ex.toString());
        }
    }

    private void bindResultRow(ResultHolder holder, int position) {
        try {
            // Cells are created in code on every bind, so the old ones must be removed first;
            // without this, a recycled row would keep adding cells.
            holder.rowLayout.removeAllViews();
            String encData = items.get(position).options;
            // The character class splits on a literal dot: "W.D.L" gives ["W","D","L"]. Empty
            // options give [""], which has length 1. Options made only of dots, such as "..", give
            // an empty array and the row stays empty. Null options throw, and the exception is
            // logged below.
            String[] sdata = encData.split("[.]");

            if (sdata.length > 0) {

                // The first cell is the fixture's title text, gray in night mode and
                // AppConfig.dividerColor otherwise.
                TextView textView = new TextView(holder.context);
                textView.setText(items.get(position).title);
                textView.setPadding(20, 0, 20, 0);

                textView.setTextSize(12);

                if (AppConfig.nightMode) {
                    textView.setTextColor(0xff888888);
                } else {
                    textView.setTextColor(AppConfig.dividerColor);
                }

                holder.rowLayout.addView(textView);

                for (int i = 0; i < sdata.length; i++) {
                    TextView textView1 = new TextView(holder.context);
                    textView1.setText(sdata[i]);
                    textView1.setPadding(5, 5, 5, 5);
                    textView1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textView1.setTextColor(Color.WHITE);

                    // Each letter, or the alternate character next to it, gets a fixed background
                    // color. Any other token keeps white text with no background.
                    if (sdata[i].equals("W") || sdata[i].equals("\u039d")) {
                        textView1.setBackgroundColor(0xee578511);
                    }
                    if (sdata[i].equals("D") || sdata[i].equals("\u0399")) {
                        textView1.setBackgroundColor(0xeef26522);
                    }
                    if (sdata[i].equals("L") || sdata[i].equals("\u0397")) {
                        textView1.setBackgroundColor(0xeeff0000);
                    }

                    // Each cell is 24 units scaled by AppUtils.scaleByDensity, with a 2-pixel left
                    // margin.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) AppUtils.scaleByDensity(24, holder.context),
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.setMargins(2, 0, 0, 0);
                    textView1.setLayoutParams(params);
                    holder.rowLayout.addView(textView1);
                }

                if (arrowMode > 0) {
                    // The zero-width, weight-1 view takes all free space, which pushes the arrow
                    // button to the right end of the row.
                    View view = new View(holder.context);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                    );
                    view.setLayoutParams(params2);
                    holder.rowLayout.addView(view);

                    ImageButton iconView = new ImageButton(holder.context);
                    iconView.setImageResource(R.drawable.ic_arrow);
                    iconView.setBackgroundResource(R.drawable.button_selector2);
                    iconView.setPadding(5, 5, 5, 5);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) AppUtils.scaleByDensity(24, holder.context),
                            LinearLayout.LayoutParams.MATCH_PARENT);

                    params.setMargins(2, 0, 0, 0);
                    iconView.setLayoutParams(params);
                    holder.rowLayout.addView(iconView);

                    // The callback carries no position or fixture, so the listener cannot tell
                    // which row's arrow was tapped.
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (arrowListener != null) {
                                arrowListener.onArrowClick();
                            }
                        }
                    });

                }
            }
        } catch (Exception ex) {
            Log.d("jh", ex.toString());
        }
    }

    private void bindSpacer(SpacerHolder holder, int position) {
        // nothing to do here
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read directly from the fixture; see onCreateViewHolder for the values that
        // are handled.
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
