/*
 * Recycler adapter for a team lineup list whose LineupItem entries are spinner headers, plain
 * labels or player stat boxes, chosen by each entry's viewType. Spinner headers offer choices
 * split from playerInfo and preselect the season, positions or sort value passed to the
 * constructor. They report user choices through HeaderSelectionListener. Player rows hand drawing
 * to PlayerStatsBox and, when the network is available, open player screens on click with the
 * season passed along. The context used by binds is captured in onCreateViewHolder.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class TeamRosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	List<LineupItem> items;
	/**
	 * Set from the parent in each onCreateViewHolder. Binds and click handlers read it, relying on
	 * RecyclerView creating a holder before it binds one.
	 */
	Context context;
	/**
	 * These hold the current header values, and bindSpinner preselects the spinner entry equal to
	 * them.
	 */
	private String season = "";
	private String positions = "";
	private String sort = "";
	private HeaderSelectionListener listener;

	public void setListener(HeaderSelectionListener listener) {
		this.listener = listener;
	}

	public TeamRosterAdapter(List<LineupItem> players, String season, String positions, String sort) {
		this.items = players;
		this.season = season;
		this.positions = positions;
		this.sort = sort;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
		context = viewGroup.getContext();
		View v;
		RecyclerView.ViewHolder vh = null;
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		// Any viewType other than PLAYER (1), PLAYERS (2) or LABEL (3) returns a null holder.
		switch (viewType) {
			case PLAYERS:
						v= inflater.inflate(R.layout.teamspinnerrvitem, viewGroup, false);
						vh = new SpinnerViewHolder(v);
				break;
			case LABEL:
						v= inflater.inflate(R.layout.teamlabelrvitem, viewGroup, false);
						vh = new LabelViewHolder(v);
				break;
			case PLAYER:
						v= inflater.inflate(R.layout.teamplayerrvitem, viewGroup, false);
					    vh = new PlayerViewHolder(v);
				        break;
		}
		return vh;

	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case PLAYERS:
					    bindSpinner((SpinnerViewHolder) holder, position);
				        break;
			case LABEL:
						bindLabel((LabelViewHolder) holder, position);
					    break;
		    case PLAYER:
						bindPlayer((PlayerViewHolder) holder, position);
						break;
		}
	}

	private void bindSpinner(final SpinnerViewHolder holder, int position) {
		try {
			holder.label.setText(items.get(position).playerName);
			holder.label.setTextColor(Color.GRAY);
			final String[] array;

				// playerInfo holds the choices separated by dots, so "A.B.C" gives three entries.
				// The dot is escaped because a bare "." regex would match every character.
				array = items.get(position).playerInfo.split("\\.");

			// headerType decides which constructor value is preselected, and it is passed back to
			// the listener with each choice.
			final String headerType = items.get(position).type;
			holder.spinner.setBackgroundColor(Color.WHITE);
			ArrayAdapter<String> aa = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, array);
			aa.setDropDownViewResource(R.layout.custom_spinner_item);
			holder.spinner.setAdapter(aa);
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// the first selection event comes from setting the adapter, not from the user
				boolean fs = true;

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					try {
						((TextView) parentView.getChildAt(0)).setTextColor(AppConfig.primaryColor);
						holder.spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
					} catch (Exception e) {
					}
					// Only user choices reach the listener. Each one passes the chosen text, the
					// header type and the spinner index, which shadows the adapter position.
					if (!fs) {
						String ch = parentView.getItemAtPosition(position).toString();
						if (listener != null)
							listener.onItemChosen(ch, headerType, position);
					}
					fs = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});

			// The loop keeps the last matching index, or 0 when nothing matches. For example,
			// season "B" in ["A","B","C"] selects index 1.
			if (headerType.equals("headerseason")) {
				int ws = 0;
				for (int i = 0; i < array.length; i++) {
					if (array[i].equals(season))
						ws = i;
				}
				holder.spinner.setSelection(ws);
			}
			if (headerType.equals("headerpositions")) {
				int ws = 0;
				for (int i = 0; i < array.length; i++) {
					if (array[i].equals(positions))
						ws = i;
				}
				holder.spinner.setSelection(ws);
			}
			if (headerType.equals("headersort")) {
				int ws = 0;
				for (int i = 0; i < array.length; i++) {
					if (array[i].equals(sort))
						ws = i;
				}
				holder.spinner.setSelection(ws);
			}

		} catch (Exception e) {
			// Any failure while binding is logged under the tag "jh", and the row stays as far as
			// it got.
			Log.d("jh", e.toString());
		}
	}

	private void bindLabel(final LabelViewHolder holder, int position) {
		try {
			holder.label.setText(items.get(position).playerName);
			holder.label.setTextColor(Color.GRAY);
		} catch (Exception e) {
			Log.d("jh", e.toString());
		}
	}

	private void bindPlayer(final PlayerViewHolder holder, int position) {
		try {
			// The box draws the item with its primary and secondary stat. Its AVG click opens
			// PlayerInfo with the clicked stat field and player id, or shows a toast when offline.
			holder.playerBox.bindPlayer(holder.context, items.get(position), items.get(position).primaryStat, items.get(position).secondaryStat);
			holder.playerBox.setCustomAVGEventListener(new PlayerStatsBox.AvgClickListener() {
				@Override
				public void onAvgClick(String t, String pid, String sf) {
					if(AppUtils.isNetworkAvailable(context)) {
						Intent intent = new Intent(context, PlayerInfo.class);
						intent.putExtra("nid", "");
						intent.putExtra("sf", sf);
						intent.putExtra("compe", "Πρωτάθλημα");
						intent.putExtra("season", season);
						intent.putExtra("pid", pid);
						context.startActivity(intent);
					}
					else
						AppUtils.showShortToast("Please go online to view RateLineup votes",context);
				}
			});
			// A player id of "0" gets no click listener. A recycled box that had a listener before
			// has it cleared.
			if(!items.get(position).playerId.equals("0")) {
				// The id is captured in a final local at bind time, so the click opens the player
				// this row was bound to.
				final String pid = items.get(position).playerId;
				holder.playerBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(AppUtils.isNetworkAvailable(context)) {
							Intent intent = new Intent(context, PlayerInfoStats.class);
							intent.putExtra("pid", pid);
							intent.putExtra("season", season);
							context.startActivity(intent);
						}
						else
							AppUtils.showShortToast("Please go online to view more info and statistics",context);
					}
				});
			} else {
				holder.playerBox.setOnClickListener(null);
			}
		} catch (Exception e) {
			Log.d("jh", e.toString());
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Must return one of PLAYER, PLAYERS or LABEL for a holder to be created.
		return items.get(position).viewType;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	private static final int LABEL = 3;
	private static final int PLAYERS = 2;
	private static final int PLAYER = 1;

	/**
	 * Receives each user choice from a header spinner.
	 */
	public interface HeaderSelectionListener {
		void onItemChosen(String result, String header, int position);
	}

	/**
	 * Holds the label and the spinner of one header row.
	 */
	public static class SpinnerViewHolder extends RecyclerView.ViewHolder {

		TextView label;
		Spinner spinner;
		Context context;

		SpinnerViewHolder(View v) {
			super(v);
			context = v.getContext();
			spinner = (Spinner) v.findViewById(R.id.rvspinneritem);
			label = (TextView) v.findViewById(R.id.rvlblitem);
		}
	}

	public static class LabelViewHolder extends RecyclerView.ViewHolder {

		TextView label;
		Context context;

		LabelViewHolder(View v) {
			super(v);
			context = v.getContext();
			label = (TextView) v.findViewById(R.id.rvlblitem);
		}
	}

	public static class PlayerViewHolder extends RecyclerView.ViewHolder {

		PlayerStatsBox playerBox;
		Context context;

		PlayerViewHolder(View v) {
			super(v);
			context = v.getContext();
			playerBox = (PlayerStatsBox) v.findViewById(R.id.plbox);
		}
	}

}
