/*
 * Binds a list of StandingsRow objects to a RecyclerView, one row per list item, using a single
 * row layout for every item. getItemViewType reads each row's viewType, and bindRow styles the
 * holder by it. Type 1 is a team line with a trend icon, bold text for position 0, highlight
 * colors and a details panel that opens on tap. Type 2 shows only the team name, with its
 * gamesPlayed and points strings parsed as background and text colors. The open or closed state of
 * a details panel lives in the row's expanded field, so a recycled holder restores it on the next
 * bind, and colors follow the static AppConfig.nightMode flag.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder must cast each holder to
 * StandingsViewHolder, which holds because onCreateViewHolder only creates that class.
 */
public class StandingsAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the click listeners made in bindRow, which write each row's expanded flag back
     * into these same objects.
     */
    List<StandingsRow> rows;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindRow((StandingsViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
        return inflateHolder(group, i);
    }

    /**
     * Keeps the caller's list itself, so later changes to it are seen by getItemCount and bindRow;
     * the list must not be null, since getItemCount calls size on it.
     */
    StandingsAdapter(List<StandingsRow> rows) {
        this.rows = rows;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Inflates the same layout for both view types, so viewType goes unused here; attachToRoot is
     * false because the RecyclerView adds the view to its parent itself.
     */
    public StandingsViewHolder inflateHolder(ViewGroup vg, int viewType) {
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.vathmologia_item_row, vg, false);
        StandingsViewHolder pvh = new StandingsViewHolder(v);
        return pvh;
    }

    /**
     * Reads the view type from the holder, which RecyclerView set from getItemViewType for this
     * position; a type other than 1 or 2 matches no case and leaves the holder as it was last
     * bound. position is final so the click listener below can capture it.
     */
    public void bindRow(StandingsViewHolder sVH, final int position) {

        switch (sVH.getItemViewType()) {
            case 1:

                    try {
                        // The trend string picks the icon: "1" up, "-1" down, "0" a flat line and
                        // "-2" the white image; any other value sets no image, and a null trend
                        // throws, which the outer catch logs.
                        if (rows.get(position).trend.equals("-2")) {
                            sVH.trendArrow.setImageResource(R.drawable.white);
                        }
                        if (rows.get(position).trend.equals("0")) {
                            sVH.trendArrow.setImageResource(R.drawable.staticline);
                        }
                        if (rows.get(position).trend.equals("1")) {
                            sVH.trendArrow.setImageResource(R.drawable.up);
                        }
                        if (rows.get(position).trend.equals("-1")) {
                            sVH.trendArrow.setImageResource(R.drawable.down);
                        }

                        sVH.trendArrow.setVisibility(View.VISIBLE);
                        sVH.rowLabel.setVisibility(View.VISIBLE);


                        // BOLD only if first row. Else normal.
                        if (position == 0) {
                            // Row 0 is the top line; its four cells go through
                            // AppUtils.applyBoldTags, and if that throws, the catch shows the raw
                            // strings parsed as HTML instead, without the color setting below.
                            try {
                                sVH.rowLabel.setText(AppUtils.applyBoldTags(rows.get(position).position));
                                sVH.teamName.setText(AppUtils.applyBoldTags(rows.get(position).teamName));
                                sVH.gamesPlayed.setText(AppUtils.applyBoldTags(rows.get(position).gamesPlayed));
                                sVH.pointsText.setText(AppUtils.applyBoldTags(rows.get(position).points));

                                if (AppConfig.nightMode) {
                                    sVH.rowLabel.setTextColor(Color.WHITE);
                                    sVH.teamName.setTextColor(Color.WHITE);
                                    sVH.gamesPlayed.setTextColor(Color.WHITE);
                                    sVH.pointsText.setTextColor(Color.WHITE);
                                } else {
                                    sVH.rowLabel.setTextColor(Color.DKGRAY);
                                    sVH.teamName.setTextColor(Color.DKGRAY);
                                    sVH.gamesPlayed.setTextColor(Color.DKGRAY);
                                    sVH.pointsText.setTextColor(Color.DKGRAY);
                                }

                            } catch (Exception e) {
                                // The two-argument Html.fromHtml with flag 0 exists only from API
                                // 24 (N), so older devices use the one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    sVH.rowLabel.setText(Html.fromHtml(rows.get(position).position, 0));
                                    sVH.teamName.setText(Html.fromHtml(rows.get(position).teamName, 0));
                                    sVH.gamesPlayed.setText(Html.fromHtml(rows.get(position).gamesPlayed, 0));
                                    sVH.pointsText.setText(Html.fromHtml(rows.get(position).points, 0));
                                } else {
                                    sVH.rowLabel.setText(Html.fromHtml(rows.get(position).position));
                                    sVH.teamName.setText(Html.fromHtml(rows.get(position).teamName));
                                    sVH.gamesPlayed.setText(Html.fromHtml(rows.get(position).gamesPlayed));
                                    sVH.pointsText.setText(Html.fromHtml(rows.get(position).points));
                                }
                            }
                        } else {
                            // Other rows show the plain strings with no HTML parsing.
                            sVH.rowLabel.setText(rows.get(position).position);
                            sVH.teamName.setText(rows.get(position).teamName);
                            sVH.gamesPlayed.setText(rows.get(position).gamesPlayed);
                            sVH.pointsText.setText(rows.get(position).points);
                        }

                        // Do BOLD / NORMAL if row is highlighted
                        if (rows.get(position).highlighted.equals("yes")) {
                            sVH.rowLabel.setTypeface(Typeface.DEFAULT_BOLD);
                            sVH.teamName.setTypeface(Typeface.DEFAULT_BOLD);
                            sVH.gamesPlayed.setTypeface(Typeface.DEFAULT_BOLD);
                            sVH.pointsText.setTypeface(Typeface.DEFAULT_BOLD);

                            if (AppConfig.nightMode) {
                                sVH.rowLabel.setTextColor(AppConfig.lightTextColor);
                                sVH.teamName.setTextColor(AppConfig.lightTextColor);
                                sVH.gamesPlayed.setTextColor(AppConfig.lightTextColor);
                                sVH.pointsText.setTextColor(AppConfig.lightTextColor);
                            } else {
                                sVH.rowLabel.setTextColor(AppConfig.primaryColor);
                                sVH.teamName.setTextColor(AppConfig.primaryColor);
                                sVH.gamesPlayed.setTextColor(AppConfig.primaryColor);
                                sVH.pointsText.setTextColor(AppConfig.primaryColor);
                            }
                        } else {
                            // Each style is set on both branches because holders are recycled, so
                            // a holder last used for a highlighted row must be set back to the
                            // normal typeface and colors.
                            sVH.rowLabel.setTypeface(Typeface.DEFAULT);
                            sVH.teamName.setTypeface(Typeface.DEFAULT);
                            sVH.gamesPlayed.setTypeface(Typeface.DEFAULT);
                            sVH.pointsText.setTypeface(Typeface.DEFAULT);

                            if (AppConfig.nightMode) {
                                // Only non-highlighted rows reset the background of the tappable
                                // row; highlighted rows keep the background set when the holder
                                // was created or last bound.
                                sVH.toggleRow.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                sVH.toggleRow.setBackgroundColor(Color.WHITE);
                            }

                            if (AppConfig.nightMode) {
                                sVH.rowLabel.setTextColor(Color.GRAY);
                                sVH.teamName.setTextColor(Color.LTGRAY);
                                sVH.gamesPlayed.setTextColor(Color.LTGRAY);
                                sVH.pointsText.setTextColor(Color.LTGRAY);
                            } else {
                                sVH.rowLabel.setTextColor(Color.GRAY);
                                sVH.teamName.setTextColor(Color.DKGRAY);
                                sVH.gamesPlayed.setTextColor(Color.DKGRAY);
                                sVH.pointsText.setTextColor(Color.DKGRAY);
                            }
                        }

                        // Fill the expandable detail fields.
                        sVH.goalsForLabel.setText(": " + rows.get(position).goalsFor);
                        sVH.goalsAgainstLabel.setText(": " + rows.get(position).goalsAgainst);

                        // A positive difference gets an explicit plus sign, while zero and
                        // negative values print as they are: 5 gives ": +5", 0 gives ": 0" and -3
                        // gives ": -3".
                        if (rows.get(position).goalDifference > 0) {
                            sVH.goalDifferenceLabel.setText(": +" + rows.get(position).goalDifference);
                        } else {
                            sVH.goalDifferenceLabel.setText(": " + rows.get(position).goalDifference);
                        }

                        sVH.winsLabel.setText(": " + rows.get(position).wins);
                        sVH.drawsLabel.setText(": " + rows.get(position).draws);
                        sVH.lossesLabel.setText(": " + rows.get(position).losses);
                        sVH.positionLabel.setText(": " + rows.get(position).position);
                        sVH.gamesPlayedLabel.setText(": " + rows.get(position).gamesPlayed);
                        sVH.pointsLabel.setText(": " + rows.get(position).points);

                        // Only night mode recolors the detail labels and totals; in day mode none
                        // of these eighteen views gets a color here.
                        if (AppConfig.nightMode) {
                            sVH.goalsForLabel.setTextColor(Color.GRAY);
                            sVH.goalsAgainstLabel.setTextColor(Color.GRAY);
                            sVH.goalDifferenceLabel.setTextColor(Color.GRAY);
                            sVH.winsLabel.setTextColor(Color.GRAY);
                            sVH.drawsLabel.setTextColor(Color.GRAY);
                            sVH.lossesLabel.setTextColor(Color.GRAY);
                            sVH.positionLabel.setTextColor(Color.GRAY);
                            sVH.gamesPlayedLabel.setTextColor(Color.GRAY);
                            sVH.pointsLabel.setTextColor(Color.GRAY);

                            sVH.goalsForTotal.setTextColor(Color.GRAY);
                            sVH.goalsAgainstTotal.setTextColor(Color.GRAY);
                            sVH.goalDifferenceTotal.setTextColor(Color.GRAY);
                            sVH.winsTotal.setTextColor(Color.GRAY);
                            sVH.drawsTotal.setTextColor(Color.GRAY);
                            sVH.lossesTotal.setTextColor(Color.GRAY);
                            sVH.positionTotal.setTextColor(Color.GRAY);
                            sVH.gamesTotal.setTextColor(Color.GRAY);
                            sVH.pointsTotal.setTextColor(Color.GRAY);
                        }



            // Copied into final locals so the anonymous listener can reach these views of the
            // holder it was made for.
            final ImageView arrow = sVH.expandArrow;
            final LinearLayout details = sVH.detailsRow;
            // A new listener replaces the old one on each bind, so it always uses this bind's
            // position.
            sVH.toggleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        // First row can not be expanded. Thus return.
                        return;
                    } else {
                        // Toggles the flag in the model and the panel view directly, without
                        // notifying the adapter; the flag is what lets a later bind restore the
                        // same state. The arrow turns to 90 degrees when open and back to 0 when
                        // closed.
                        if (rows.get(position).expanded == 0) {
                            rows.get(position).expanded = 1;
                            details.setVisibility(View.VISIBLE);
                            if (arrow != null) {
                                arrow.setRotation(90);
                            }

                        } else {
                            rows.get(position).expanded = 0;
                            details.setVisibility(View.GONE);
                            if (arrow != null) {
                                arrow.setRotation(0);
                            }
                        }
                    }
                }
            });
            // Restores the panel from the model because the holder may last have shown another row
            // in a different state; an open row ends with its arrow at 90 degrees.
            if (rows.get(position).expanded == 0) {
                sVH.expandArrow.setVisibility(View.VISIBLE);
                details.setVisibility(View.GONE);
                sVH.expandArrow.setRotation(0);
            } else {
                sVH.expandArrow.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                sVH.expandArrow.setRotation(0);
                sVH.expandArrow.setRotation(90);
            }
            // Overrides the visibility set just above: row 0 has no expand arrow, matching the
            // listener that ignores taps on it.
            if (position == 0) {
                sVH.expandArrow.setVisibility(View.GONE);
            } else {
                sVH.expandArrow.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception while binding a type 1 row is only logged, leaving the holder partly
            // updated with the values set before the failure.
            Log.d("jh","" + e.toString());
        }
        break;

        case 2:
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and then
        // the catch uses a fixed light background and black text. In night mode the background is
        // AppConfig.backgroundDarkColor and only points is parsed.
        try {
            if (AppConfig.nightMode) {
                sVH.itemView.setBackgroundColor(AppConfig.backgroundDarkColor);
                sVH.teamName.setTextColor(Color.parseColor(rows.get(position).points));
            } else {
                sVH.itemView.setBackgroundColor(Color.parseColor(rows.get(position).gamesPlayed));
                sVH.teamName.setTextColor(Color.parseColor(rows.get(position).points));
            }

        } catch (Exception e) {
            sVH.itemView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            sVH.teamName.setTextColor(Color.BLACK);
        }
        // Clears and hides the type 1 parts so the line shows just the team name.
        sVH.rowLabel.setText("");
        sVH.teamName.setText(rows.get(position).teamName);
        sVH.gamesPlayed.setText("");
        sVH.pointsText.setText("");
        sVH.expandArrow.setVisibility(View.GONE);
        sVH.trendArrow.setVisibility(View.GONE);
        sVH.rowLabel.setVisibility(View.GONE);

                    return;

    }

            return;}

    @Override
    public int getItemViewType(int position) {
        // The value comes from StandingsRow.viewType, which defaults to 1; bindRow styles only
        // types 1 and 2.
        return rows.get(position).viewType;
    }
    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Looks each child view up once per inflated row so bindRow can set them without searching the
     * layout again.
     */
    public static class StandingsViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView trendArrow;
        ImageView expandArrow;
        TextView rowLabel, teamName, gamesPlayed, pointsText;
        LinearLayout toggleRow, detailsRow;
        TextView goalsForLabel, goalsAgainstLabel, goalDifferenceLabel, winsLabel, drawsLabel, lossesLabel, gamesPlayedLabel, positionLabel, pointsLabel;
        TextView goalsForTotal, goalsAgainstTotal, goalDifferenceTotal, winsTotal, drawsTotal, lossesTotal, gamesTotal, positionTotal, pointsTotal;

        StandingsViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            trendArrow = (ImageView) itemView.findViewById(R.id.updown);
            expandArrow = (ImageView) itemView.findViewById(R.id.morerow);
            rowLabel = (TextView) itemView.findViewById(R.id.row);
            teamName = (TextView) itemView.findViewById(R.id.omada);
            gamesPlayed = (TextView) itemView.findViewById(R.id.games);
            pointsText = (TextView) itemView.findViewById(R.id.points);
            toggleRow = (LinearLayout) itemView.findViewById(R.id.vathrowid);
            detailsRow = (LinearLayout) itemView.findViewById(R.id.extravath);

            goalsForLabel = (TextView) itemView.findViewById(R.id.goalsiper);
            goalsAgainstLabel = (TextView) itemView.findViewById(R.id.goalskata);
            goalDifferenceLabel = (TextView) itemView.findViewById(R.id.goalsdif);
            winsLabel = (TextView) itemView.findViewById(R.id.wins);
            drawsLabel = (TextView) itemView.findViewById(R.id.draws);
            lossesLabel = (TextView) itemView.findViewById(R.id.loses);
            gamesPlayedLabel = (TextView) itemView.findViewById(R.id.gamest);
            positionLabel = (TextView) itemView.findViewById(R.id.positiont);
            pointsLabel = (TextView) itemView.findViewById(R.id.pointst);

            goalsForTotal = (TextView) itemView.findViewById(R.id.goalsfor0);
            goalsAgainstTotal = (TextView) itemView.findViewById(R.id.goalsagainst0);
            goalDifferenceTotal = (TextView) itemView.findViewById(R.id.goalsdiff0);
            winsTotal = (TextView) itemView.findViewById(R.id.wins0);
            drawsTotal = (TextView) itemView.findViewById(R.id.draws0);
            lossesTotal = (TextView) itemView.findViewById(R.id.loses0);
            gamesTotal = (TextView) itemView.findViewById(R.id.games0);
            positionTotal = (TextView) itemView.findViewById(R.id.position0);
            pointsTotal = (TextView) itemView.findViewById(R.id.points0);

            // Sets the starting background by night mode at creation; bindRow sets it again only
            // for non-highlighted rows.
            if (AppConfig.nightMode) {
                toggleRow.setBackgroundColor(AppConfig.cardBackgroundColor);
            } else {
                toggleRow.setBackgroundColor(Color.WHITE);
            }
        }

    }

}
