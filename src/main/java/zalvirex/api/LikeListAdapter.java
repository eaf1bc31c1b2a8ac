/*
 * Recycler adapter that shows a list of Friend entries as section labels or user rows, choosing
 * the row type from each entry's viewType field. A user row shows the nickname, the username and a
 * verified badge. When votes are shown, it also shows a vote icon button or a status text.
 * clearVote and setVote change an entry's vote and statusText in place and call notifyItemChanged,
 * so the next bind redraws the row from that state. Colors follow AppConfig.nightMode at bind
 * time.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LikeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The entries are kept by reference and changed in place by clearVote and setVote.
	 * getItemCount and getItemViewType read this list directly.
	 */
	List<Friend> items;
	boolean showVotes;
	Drawable likedIcon = null;
	Drawable verifiedIcon = null;
	Drawable thumbUpIcon = null;
	Drawable thumbDownIcon = null;

	LikeListAdapter(List<Friend> teams, boolean showVotes, Drawable likedIcon, Drawable verifiedIcon, Drawable thumbUpIcon, Drawable thumbDownIcon) {
		this.items = teams;
		this.showVotes=showVotes;
		this.likedIcon = likedIcon;
		this.verifiedIcon = verifiedIcon;
		this.thumbUpIcon = thumbUpIcon;
		this.thumbDownIcon = thumbDownIcon;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v;
		RecyclerView.ViewHolder vh=null;
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		// Only USER (1) and LABEL (2) are handled, so any other viewType returns a null holder.
		switch (viewType) {
			case USER:
				v= inflater.inflate(R.layout.likenolikervitem, viewGroup, false);
				vh = new UserViewHolder(v);
				break;
			case LABEL:
				v= inflater.inflate(R.layout.rvuserslabel, viewGroup, false);
				vh = new LabelViewHolder(v);
				break;
		}
		return vh;

	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case USER:
				UserViewHolder uholder = ((UserViewHolder) holder);
				uholder.userIcon.setVisibility(View.GONE);
				// The signed-in user's own row is drawn in bold, and the else branch resets rows
				// that are reused for other users.
				if(items.get(position).userId.equals(AppConfig.userId))
					uholder.nicknameText.setTypeface(Typeface.DEFAULT_BOLD);
				else
					uholder.nicknameText.setTypeface(Typeface.DEFAULT);
                uholder.nicknameText.setText(items.get(position).nickname);
				uholder.usernameText.setText(items.get(position).userName);
				if(items.get(position).verified.equals("1")) {
					uholder.verifiedIcon.setImageDrawable(verifiedIcon);
					uholder.verifiedIcon.setVisibility(View.VISIBLE);
				}
				else {
					uholder.verifiedIcon.setVisibility(View.GONE);
					uholder.verifiedIcon.setImageDrawable(null);
				}
				uholder.tempText.setVisibility(View.GONE);
				// The button's visibility is decided in order: it shows only for verified users,
				// then it is hidden on the user's own row, then it is hidden again when a status
				// text is present, which takes its place.
				if(showVotes) {
					if(items.get(position).verified.equals("1")) {
						uholder.friendButton.setVisibility(View.VISIBLE);
						// likedIcon is the default for a verified row. Only the votes "-1", "0"
						// and "1" replace it, so the "-2" that setVote sets on error keeps
						// likedIcon.
						uholder.friendButton.setImageDrawable(likedIcon);
						if(items.get(position).vote.equals("-1")) {
							uholder.friendButton.setVisibility(View.VISIBLE);
							uholder.friendButton.setImageDrawable(thumbDownIcon);
						}
						if(items.get(position).vote.equals("0")) {
							uholder.friendButton.setVisibility(View.VISIBLE);
							uholder.friendButton.setImageDrawable(thumbDownIcon);
						}
						if(items.get(position).vote.equals("1")) {
							uholder.friendButton.setVisibility(View.VISIBLE);
							uholder.friendButton.setImageDrawable(thumbUpIcon);
						}
					}
					else {
						uholder.friendButton.setVisibility(View.GONE);
					}
					if(items.get(position).userId.equals(AppConfig.userId)) {
						uholder.friendButton.setVisibility(View.GONE);
					}
					if(!items.get(position).statusText.equals("")) {
						uholder.tempText.setText(items.get(position).statusText);
						uholder.tempText.setVisibility(View.VISIBLE);
						uholder.friendButton.setVisibility(View.GONE);
					}
					else
						uholder.tempText.setVisibility(View.GONE);
				}
				else
					uholder.friendButton.setVisibility(View.GONE);
				if(AppConfig.nightMode) {
					uholder.itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
					// -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
					uholder.nicknameText.setTextColor(-1);
				}
				else
				  uholder.itemView.setBackgroundResource(R.drawable.ripple);
				break;
			case LABEL:
				LabelViewHolder lholder = ((LabelViewHolder) holder);
				lholder.label.setText(items.get(position).nickname);
				if(AppConfig.nightMode) {
					lholder.label.setBackgroundColor(0xff272727);
					lholder.label.setTextColor(Color.GRAY);
				}
				break;
		}

	}

	/**
	 * Resets an entry to vote "0" with no status text and redraws its row, so the vote button can
	 * show again in place of the status text.
	 */
	public void clearVote(int position) {
		items.get(position).vote="0";
		items.get(position).statusText="";
		notifyItemChanged(position);
	}

	/**
	 * The text "err" clears the status and sets the vote to "-2", so the row falls back to
	 * likedIcon. Any other text becomes the status, which the bind shows in place of the vote
	 * button, and in that case the vote field is left unchanged.
	 */
	public void setVote(String text, int position) {
		if(text.equals("err")) {
			items.get(position).statusText="";
			items.get(position).vote="-2";
			notifyItemChanged(position);
		}
		else {
			items.get(position).statusText = text;
			notifyItemChanged(position);
		}
	}

	/**
	 * These must match the viewType values stored in each Friend.
	 */
	private static final int LABEL=2;
	private static final int USER=1;

	@Override
	public int getItemViewType(int position) {
		return items.get(position).viewType;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public Friend getItem(int position) {
		return items.get(position);
	}

	/**
	 * Holds the views of one user row, looked up once when the row is inflated.
	 */
	public static class UserViewHolder extends RecyclerView.ViewHolder {
		TextView nicknameText;
		TextView usernameText;
		TextView tempText;
		ImageView userIcon;
		ImageView verifiedIcon;
		ImageButton friendButton;

		UserViewHolder(View v) {
			super(v);
			tempText = (TextView) v.findViewById(R.id.temptext);
			nicknameText = (TextView) v.findViewById(R.id.lnolnickname);
			usernameText = (TextView) v.findViewById(R.id.lnoluser);
			userIcon=(ImageView) v.findViewById(R.id.lnolicon);
			verifiedIcon = (ImageView) v.findViewById(R.id.veriuser);
			friendButton = (ImageButton) v.findViewById(R.id.requestfriend);
		}
	}

	public static class LabelViewHolder extends RecyclerView.ViewHolder {
		TextView label;
		Context context;

		LabelViewHolder(View v) {
			super(v);
			context=v.getContext();
			label = (TextView) v.findViewById(R.id.rvlblitem);
		}
	}

}
