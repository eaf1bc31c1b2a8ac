/*
 * Turns a list of WallPost items into feed rows of four kinds and routes the user's taps out of
 * them. getItemViewType reads each item's viewType. onCreateViewHolder inflates the matching
 * layout and wraps it in a holder, and onBindViewHolder hands the holder to one of three bind
 * methods. Post rows are rebuilt on every bind, including sub post views made from the post's JSON
 * array. Taps either start activities directly or call optional listeners that the host sets
 * through the setters. The context field, the AppConfig flags and each WallPost's impressionSent
 * flag are read and written across binds and taps.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the wall feed. Each WallPost's viewType picks its row: 1 is a post with its sub
 * posts, 2 and 3 are ad layouts, and 4 is a dismissible alert. The list is used as given, and
 * removeItem changes it in place.
 */
public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receivers for taps that the adapter passes back to its host. Each one is optional: when a
     * listener is null, the tap does nothing beyond any offline check that runs before the
     * listener is called.
     */
    private HashtagListener hashtagListener;
    private ReplyListener replyListener;
    private EditListener editListener;
    private ReportListener reportListener;
    private ItemActionListener itemActionListener;

    /**
     * Set from the parent on every onCreateViewHolder call, so it is null until the first row has
     * been created. Click handlers, Glide loads, LikenolikeBox and sub post WallPostObject
     * constructors all read this field when they run, not a value captured at bind time.
     */
    Context context;

    /**
     * The live list, indexed by adapter position. getItemCount and getItemViewType read it
     * directly, so any outside change to it needs a matching notify call before RecyclerView asks
     * for rows again.
     */
    List<WallPost> posts;
    /**
     * Template drawable for the verified mark. Each row tints its own copy made from the
     * template's constant state. Sub posts skip the mark when this is null. Top-level rows with
     * verified "1" use it directly, so the bind of such a row needs it non-null.
     */
    Drawable verifiedIcon;

    /**
     * The setters only store the reference. Handlers read the field when the tap happens, so a
     * listener set after a row was bound still receives later taps from that row.
     */
    public void setHashtagListener(HashtagListener l) {
        hashtagListener = l;
    }

    public void setReplyListener(ReplyListener l) {
        replyListener = l;
    }

    public void setEditListener(EditListener l) {
        editListener = l;
    }

    public void setReportListener(ReportListener l) {
        reportListener = l;
    }

    public void setItemActionListener(ItemActionListener l) {
        itemActionListener = l;
    }

    /**
     * Holds the views of a wallposthead row. The view lookups run once per inflated view.
     * bindPostViewHolder then refills these fields and rebuilds the dynamic like bars and sub post
     * views on every bind.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        int dimColor = Color.LTGRAY;
        int mutedColor = Color.LTGRAY;
        /**
         * The inflated view's context. Colours, density scaling and the views created during
         * binding use it.
         */
        Context context;

        ImageView pinIcon;
        ImageView editedIcon;

        TextView dateView;
        TextView newBadgeView;
        TextView repBadgeView;

        ImageButton reportButton;
        ImageButton scrollEndButton;

        Button replyButton;

        WallStars starsView;

        LinearLayout headerLayout;
        LinearLayout postHeaderLayout;
        LinearLayout subPostsLayout;

        LinearLayout replyLayout;
        LinearLayout parentLikesLayout;

        TextView nicknameView;
        TextView userNameView;
        ImageView adminShieldView;

        ImageView verifiedIconView;

        /**
         * Renders the body of the top-level post only. Sub posts get separate WallPostObject
         * instances created during binding and added to subPostsLayout.
         */
        WallPostObject wallPostView;

        /**
         * Schedules ButtonHider runs for edit buttons. A fresh Handler is assigned for each edit
         * button created in a bind, so after a bind the field holds only the last one.
         */
        private Handler delayHandler;

        PostViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();

            pinIcon = (ImageView) itemView.findViewById(R.id.postispop);
            editedIcon = (ImageView) itemView.findViewById(R.id.editedview);

            replyButton = (Button) itemView.findViewById(R.id.postreplybtn);
            reportButton = (ImageButton) itemView.findViewById(R.id.postreportbtn);
            scrollEndButton = (ImageButton) itemView.findViewById(R.id.scrolltoendofpost);

            nicknameView = (TextView) itemView.findViewById(R.id.postnickname);
            userNameView = (TextView) itemView.findViewById(R.id.wuser);

            dateView = (TextView) itemView.findViewById(R.id.postdate);
            newBadgeView = (TextView) itemView.findViewById(R.id.postisnew);
            repBadgeView = (TextView) itemView.findViewById(R.id.wallrep);

            wallPostView = (WallPostObject) itemView.findViewById(R.id.wpost);

            headerLayout = (LinearLayout) itemView.findViewById(R.id.wallpostheadmainlayout);
            postHeaderLayout = (LinearLayout) itemView.findViewById(R.id.postheader);
            adminShieldView = (ImageView) itemView.findViewById(R.id.adminshield);
            verifiedIconView = (ImageView) itemView.findViewById(R.id.veriuser);

            subPostsLayout = (LinearLayout) itemView.findViewById(R.id.subpostslayout);
            replyLayout = (LinearLayout) itemView.findViewById(R.id.replylayout);
            parentLikesLayout = (LinearLayout) itemView.findViewById(R.id.parentpostlikes);

            starsView = (WallStars) itemView.findViewById(R.id.mystar);

            // The header background is chosen here, once, from the night-mode flag at creation
            // time. Binding does not touch it, so a later change to AppConfig.nightMode only
            // affects holders created afterwards.
            if(AppConfig.nightMode) {
                headerLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            } else {
                headerLayout.setBackgroundResource(R.drawable.panelborder);
            }
        }
    }

    /**
     * Used by both ad view types 2 and 3, so the wallpostad and wallpostad2 layouts are each
     * expected to provide every id looked up here.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        TextView titleView;
        TextView textView;
        TextView indicatorView;
        TextView sponsorView;
        TextView byView;
        Button adButton;
        RelativeLayout layout;
        Context context;

        public AdViewHolder(View v){
            super(v);
            context = v.getContext();
            imageView = (ImageView) v.findViewById(R.id.adimg);
            titleView = (TextView) v.findViewById(R.id.adtitle);
            textView = (TextView) v.findViewById(R.id.adtext);
            indicatorView = (TextView) v.findViewById(R.id.adindi);
            sponsorView = (TextView) v.findViewById(R.id.adsponsor);
            byView = (TextView) v.findViewById(R.id.adby);
            adButton = (Button) v.findViewById(R.id.adbutton);
            layout = (RelativeLayout) v.findViewById(R.id.cadlayout);
        }
    }

    /**
     * Holder for the dismissible alert row. Its close button removes the item from the list
     * through removeItem.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView subtitleView;
        TextView textView;
        TextView dateView;
        ImageView imageView;
        ImageButton closeButton;
        Button actionButton;
        LinearLayout layout;
        Context context;

        public AlertViewHolder(View v){
            super(v);
            context = v.getContext();
            titleView = (TextView) v.findViewById(R.id.wallalerttitle);
            subtitleView = (TextView) v.findViewById(R.id.wallalertsubtitle);
            textView = (TextView) v.findViewById(R.id.wallalerttext);
            dateView = (TextView) v.findViewById(R.id.wallalertdate);
            imageView = (ImageView) v.findViewById(R.id.wallalertimage);
            closeButton = (ImageButton) v.findViewById(R.id.wallalertclose);
            actionButton = (Button) v.findViewById(R.id.wallalertbutton);
            layout = (LinearLayout) v.findViewById(R.id.wallalertlayout);
        }
    }

    /**
     * Keeps the caller's list object itself. No context is available yet; the context field is
     * first filled when a view holder is created.
     */
    public WallAdapter(List<WallPost> posts, Drawable verifiedIcon) {
        this.posts = posts;
        this.verifiedIcon = verifiedIcon;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Maps viewType to a layout and a holder: 1 to wallposthead, 2 to wallpostad, 3 to wallpostad2
     * and 4 to wallpostalert. Any other value returns null, so every item is expected to carry a
     * viewType from 1 to 4.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        // Records the parent's context for later binds and click handlers. Every call overwrites
        // the field.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.wallposthead, parent, false);
                vh = new PostViewHolder(v);
                break;
            case 2:
                v = inflater.inflate(R.layout.wallpostad, parent, false);
                vh = new AdViewHolder(v);
                break;
            case 3:
                v = inflater.inflate(R.layout.wallpostad2, parent, false);
                vh = new AdViewHolder(v);
                break;
            case 4:
                v = inflater.inflate(R.layout.wallpostalert, parent, false);
                vh = new AlertViewHolder(v);
                break;
        }

        return vh;
    }

    /**
     * Dispatches on the holder's own view type, which RecyclerView took from getItemViewType when
     * it created the holder. Types 2 and 3 share one bind routine and differ only in layout and in
     * how the image is styled.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()){
            case 1:
                bindPostViewHolder((PostViewHolder) holder, position);
                break;
            case 2:
                bindAdViewHolder((AdViewHolder) holder, position);
                break;
            case 3:
                bindAdViewHolder((AdViewHolder) holder, position);
                break;
            case 4:
                bindAlertViewHolder((AlertViewHolder) holder, position);
                break;
        }
    }

    /**
     * Fills a post row in two phases. The first try block sets the header, badges and parent like
     * bar, and returns on any exception, so the rest of the row keeps what an earlier bind left
     * there. The second sets the body, rebuilds every sub post from the subPosts JSON array and
     * wires the reply, report and scroll buttons. A hidden post skips the header work but still
     * goes through the second phase.
     */
    private void bindPostViewHolder(PostViewHolder holder, int position){

        int walltextcl = ContextCompat.getColor(holder.context, R.color.subtabfade4);
        // The user name colour is subtabfade4 in night mode and sourcegray by day. The date colour
        // below is light gray at night and datecolor by day. Both values are reused for the sub
        // post rows.
        walltextcl = AppConfig.nightMode?ContextCompat.getColor(holder.context, R.color.subtabfade4):ContextCompat.getColor(holder.context, R.color.sourcegray);
        int walldatecl = ContextCompat.getColor(holder.context, R.color.datecolor);
        walldatecl = AppConfig.nightMode?Color.LTGRAY:ContextCompat.getColor(holder.context, R.color.datecolor);

        // Stores the bind-time position on the row view as its tag.
        holder.itemView.setTag(position);

        try {
            // hidden "1" collapses the header and the reply row and clears the parent like bar.
            // The body and sub posts are still bound in the second phase.
            if(posts.get(position).hidden.equals("1")) {
                holder.postHeaderLayout.setVisibility(View.GONE);
                holder.replyLayout.setVisibility(View.GONE);

                holder.parentLikesLayout.removeAllViews();
            } else {

                holder.nicknameView.setText(posts.get(position).nickname);

                // Nicknames are made bold only when listLayout is "1".
                if(AppConfig.listLayout.equals("1")) {
                    holder.nicknameView.setTypeface(Typeface.DEFAULT_BOLD);
                }

                // Posts by "admin" get neither a profile tap nor a long press. The else branch
                // clears both listeners so that a recycled row does not keep handlers left from an
                // earlier post.
                if (!posts.get(position).nickname.equals("admin")) {
                    holder.nicknameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every nickname tap and long press, top-level or sub post, clears
                            // AppConfig.enableFeatureCl first. This happens even when the offline
                            // check then stops the action.
                            AppConfig.enableFeatureCl = false;

                            if(!AppUtils.isNetworkAvailable(context)) {
                                AppUtils.showShortToast("Cannot view user in offline mode", context);

                                return;
                            }

                            // Opens the user's profile with uid, uname and nname extras. They are
                            // read from posts at tap time through the captured position.
                            Intent viewItemIntent = new Intent(context, ViewUser.class);
                            viewItemIntent.putExtra("uid", posts.get(position).userId);
                            viewItemIntent.putExtra("uname", posts.get(position).userName);
                            viewItemIntent.putExtra("nname", posts.get(position).nickname);

                            context.startActivity(viewItemIntent);
                        }
                    });

                    holder.nicknameView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AppConfig.enableFeatureCl = false;

                            AlertDialog.Builder adb;

                            if(AppConfig.nightMode) {

                                adb = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);

                            } else {

                                adb = new AlertDialog.Builder(v.getContext());

                            }

                            // The title takes the form "Post by nick (user)", built from the
                            // post's nickname and userName.
                            adb.setTitle("Post by " + posts.get(position).nickname + " (" + posts.get(position).userName + ")");

                            // Items of walltextoptions_en are matched by index. 0 opens the
                            // profile, 1 opens the likes list, 2 copies the text and 3 dismisses
                            // the dialog. Any other index does nothing.
                            adb.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 2) {
                                        // Empty text is not copied.
                                        if (posts.get(position).text.length() > 0) {
                                            AppUtils.copyToClipboard(context, posts.get(position).text, "Text copied to clipboard");
                                        }
                                    }

                                    if (which == 0) {
                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showShortToast("Cannot view user in offline mode", context);

                                            return;
                                        }

                                        Intent viewItemIntent = new Intent(context, ViewUser.class);
                                        viewItemIntent.putExtra("uid", posts.get(position).userId);
                                        viewItemIntent.putExtra("uname", posts.get(position).userName);
                                        viewItemIntent.putExtra("nname", posts.get(position).nickname);

                                        context.startActivity(viewItemIntent);
                                    }

                                    if (which == 1) {
                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);

                                            return;
                                        }

                                        // Opens the likes and dislikes list for this post. The
                                        // post's id, date, author names and text go along as
                                        // extras.
                                        Intent viewLikesIntent = new Intent(context, ViewLikesNoLikes.class);
                                        viewLikesIntent.putExtra("postid", posts.get(position).postId);
                                        viewLikesIntent.putExtra("ltype", 1);
                                        viewLikesIntent.putExtra("pdate", posts.get(position).postDate);
                                        viewLikesIntent.putExtra("puser", posts.get(position).nickname);
                                        viewLikesIntent.putExtra("puname", posts.get(position).userName);
                                        viewLikesIntent.putExtra("ptext", posts.get(position).text);
                                        context.startActivity(viewLikesIntent);
                                    }

                                    if (which == 3) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            AlertDialog dialog = adb.create();
                            dialog.show();

                            // Returning true consumes the long press, so the plain click listener
                            // does not also fire.
                            return true;
                        }
                    });
                } else {
                    holder.nicknameView.setOnClickListener(null);
                    holder.nicknameView.setOnLongClickListener(null);
                }

                // An empty userName hides the user name line. The same test also hides the stars
                // further down.
                if(posts.get(position).userName.length()>0){
                    holder.userNameView.setText(posts.get(position).userName);
                    holder.userNameView.setVisibility(View.VISIBLE);

                    if(posts.get(position).userName.equals("@admin")) {
                        holder.adminShieldView.setImageResource(R.drawable.admin_shield);
                        holder.adminShieldView.setVisibility(View.VISIBLE);
                    } else {
                        holder.adminShieldView.setVisibility(View.GONE);
                        // Clearing the image when the shield is hidden stops a recycled row from
                        // keeping it.
                        holder.adminShieldView.setImageResource((int) 0);
                    }
                } else {
                    holder.userNameView.setVisibility(View.GONE);
                }

                if(posts.get(position).verified.equals("1")) {
                    // One verifiedIcon instance is passed to every verified row and sub post. Each
                    // row therefore gets its own copy before the colour filter is set.
                    Drawable verifiedMark = verifiedIcon.getConstantState().newDrawable().mutate();
                    // verifiedColor must be a string Color.parseColor accepts, such as "#RRGGBB".
                    // A malformed value throws, and the catch at the end of this phase then ends
                    // the bind.
                    verifiedMark.setColorFilter(Color.parseColor(posts.get(position).verifiedColor), PorterDuff.Mode.SRC_ATOP);
                    holder.verifiedIconView.setImageDrawable(verifiedMark);
                    holder.verifiedIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.verifiedIconView.setVisibility(View.GONE);
                    holder.verifiedIconView.setImageDrawable(null);
                }

                // rating "-1" hides the reputation badge. Other values pick a style by band: below
                // 3 is light gray, from 3 up to but not including 4.5 is dark gray, and 4.5 or
                // more is top. For example "4.2" gets dark gray and "4.5" gets top. A value that
                // cannot be parsed stays 0, so it is styled light gray but still shows its raw
                // text.
                if(!posts.get(position).rating.equals("-1")) {
                    float rating = 0;
                    try{
                        rating = Float.parseFloat(posts.get(position).rating);
                    }catch(Exception ignore){}

                    if(rating < 3){
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_ltgray);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                    }
                    if(rating >= 3 && rating < 4.5){
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_dkgray);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                    }
                    if(rating >= 4.5){
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_top);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                    }
                    holder.repBadgeView.setText(posts.get(position).rating);
                    holder.repBadgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.repBadgeView.setVisibility(View.GONE);
                }

                if(posts.get(position).userName.length()>0){
                    // starCount must be an integer string, or Integer.parseInt throws and ends the
                    // first phase. A count of zero or less hides the stars; a positive count draws
                    // them in the parsed starColor.
                    int starCount = Integer.parseInt(posts.get(position).starCount);
                    if(starCount > 0){
                        int starColor = Color.parseColor(posts.get(position).starColor);
                        holder.starsView.setstar(starCount, starColor, false);
                        holder.starsView.setVisibility(View.VISIBLE);
                    } else {
                        holder.starsView.setVisibility(View.GONE);
                    }
                } else {
                    holder.starsView.setVisibility(View.GONE);
                }

                holder.dateView.setText(posts.get(position).postDate);

                // edited "1" shows the pencil icon next to the date.
                if(posts.get(position).edited.equals("1")) {
                    holder.editedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editedIcon.setVisibility(View.GONE);
                }

                // These are shown again here because a recycled holder may come from a hidden post
                // that collapsed them.
                holder.postHeaderLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setVisibility(View.VISIBLE);

                // An empty newBadge hides the badge. Any other value makes the badge view visible;
                // this code sets its visibility and, in night mode, its colour, background and
                // padding, but not its text.
                if(posts.get(position).newBadge.equals("")) {
                    holder.newBadgeView.setVisibility(View.GONE);
                } else {
                    holder.newBadgeView.setVisibility(View.VISIBLE);
                    if(AppConfig.nightMode) {
                        holder.newBadgeView.setTextColor(AppConfig.lightTextColor);
                        holder.newBadgeView.setBackgroundResource(R.drawable.is_new_dark_mode);
                        holder.newBadgeView.setPadding(8,0,8,2);
                    }
                }

                // pinned "1" shows the pin icon.
                if(posts.get(position).pinned.equals("1")) {
                    holder.pinIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.pinIcon.setVisibility(View.GONE);
                }

                // accentColor "0" is the only case that builds a parent like bar; any other value
                // leaves the bar empty. The bar is cleared and rebuilt from scratch on every bind.
                if(posts.get(position).accentColor.equals("0")) {
                    holder.parentLikesLayout.removeAllViews();

                    // When canLike is "1" and there are no sub posts, the bar gets an Edit button
                    // pushed to the right edge. In every other case it holds only the like box.
                    if(posts.get(position).canLike.equals("1") && posts.get(position).subPosts.length() == 0) {
                        LinearLayout parentLikeLayout = new LinearLayout(holder.context);
                        parentLikeLayout.setOrientation(LinearLayout.HORIZONTAL);

                        LikenolikeBox likenolikeBoxp = new LikenolikeBox(context, 4f, posts.get(position).postId, 0);
                        likenolikeBoxp.setLikes(posts.get(position).likes);
                        likenolikeBoxp.setNoLikes(posts.get(position).dislikes);
                        likenolikeBoxp.setMyLike(posts.get(position).myLike);

                        parentLikeLayout.addView(likenolikeBoxp);

                        // A weight of 1 makes the spacer take the free width between the like box
                        // and the Edit button.
                        View parentLikeSpacerLayout = new View(holder.context);
                        parentLikeSpacerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        parentLikeLayout.addView(parentLikeSpacerLayout);

                        // API 21 added the Button constructor that takes a style resource as its
                        // fourth argument. Older versions pass the style in the defStyleAttr
                        // position instead.
                        Button parentLikeEditButton = Build.VERSION.SDK_INT >= 21 ? new Button(holder.context, null, 0, R.style.Button2) : new Button(holder.context, null, R.style.Button2);
                        parentLikeEditButton.setBackgroundResource(R.drawable.button_selector2);
                        parentLikeEditButton.setText("Edit");
                        parentLikeEditButton.setTextSize(13);
                        parentLikeEditButton.setAllCaps(false);

                        if(AppConfig.nightMode) {
                            parentLikeEditButton.setTextColor(Color.WHITE);
                            Drawable editIcon = ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44);
                            // mutate gives this drawable its own state, so the white filter does
                            // not tint other drawables loaded from the same resource.
                            editIcon.mutate();
                            editIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            parentLikeEditButton.setCompoundDrawablesWithIntrinsicBounds(editIcon, null, null, null);
                        } else {
                            parentLikeEditButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                        }

                        LinearLayout.LayoutParams parentLikeEditButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The bottom margin of 14 goes through AppUtils.scaleByDensity, while the
                        // right margin of 22 is raw pixels.
                        parentLikeEditButtonParams.setMargins(0, 0, 22, (int) AppUtils.scaleByDensity(14, holder.context));
                        parentLikeEditButton.setLayoutParams(parentLikeEditButtonParams);

                        parentLikeEditButton.setPadding(8,8,8,8);

                        // The post id is copied at bind time. onEdit receives it together with the
                        // bind-time position.
                        final String postId  = posts.get(position).postId;
                        parentLikeEditButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!AppUtils.isNetworkAvailable(view.getContext())) {
                                    AppUtils.showShortToast("Please go online to edit your post", view.getContext());
                                    return;
                                }
                                if (editListener != null)
                                editListener.onEdit(postId, position);
                            }
                        });

                        // editTimeout is in seconds, with 120 when it cannot be parsed. For
                        // example "30" hides the button 30 × 1000 = 30000 ms after this bind.
                        // Every bind creates a new button, so the window starts again with each
                        // bind.
                        int editTime = 120;
                        try {
                            editTime = Integer.parseInt(posts.get(position).editTimeout);
                        } catch (Exception ignore) {/*ignore*/}

                        // the edit button disappears once the edit window has passed
                        holder.delayHandler = new Handler();
                        // The delay is an int product, editTime × 1000 milliseconds.
                        holder.delayHandler.postDelayed(new ButtonHider(parentLikeEditButton), editTime * 1000);

                        parentLikeLayout.addView(parentLikeEditButton);

                        holder.parentLikesLayout.addView(parentLikeLayout);
                    } else {
                        // Without the edit condition the bar holds only the like box, added
                        // straight to parentLikesLayout.
                        LikenolikeBox likenolikeBoxp = new LikenolikeBox(context, 4f, posts.get(position).postId, 0);
                        likenolikeBoxp.setLikes(posts.get(position).likes);
                        likenolikeBoxp.setNoLikes(posts.get(position).dislikes);
                        likenolikeBoxp.setMyLike(posts.get(position).myLike);

                        holder.parentLikesLayout.addView(likenolikeBoxp);
                    }
                } else {
                    holder.parentLikesLayout.removeAllViews();
                }
            }
        }catch(Exception e){
            // Any exception in the header phase is logged under the tag "jh", and the method
            // returns before the body and sub posts are bound.
            Log.d("jh", e.toString());
            return;
        }

        try {
            // Passes the post's fields to WallPostObject in a fixed argument order. The sub post
            // call further down fills the same slots from JSON keys.
            holder.wallPostView.setPost(false, posts.get(position).postId, posts.get(position).nickname, posts.get(position).text, posts.get(position).accentColor, posts.get(position).postType, posts.get(position).photoUrl, posts.get(position).linkUrl, posts.get(position).linkText, posts.get(position).linkType, posts.get(position).linkImage, posts.get(position).postDate, posts.get(position).userId, posts.get(position).userName, posts.get(position).mentions, posts.get(position).hidden, posts.get(position).extraText);
            // Hashtag taps in the body are forwarded to hashtagListener, and dropped when it is
            // null.
            holder.wallPostView.setHashtagListener(new WallPostObject.HashtagListener() {
                @Override
                public void onHashtagClick(String name) {
                    if (hashtagListener != null)
                        hashtagListener.onHashtag(name);
                }
            });
            // More than five sub posts shows the scroll-to-end button; five or fewer hide it. For
            // example 6 shows it and 5 does not.
            if(posts.get(position).subPosts.length()>5) {
                holder.scrollEndButton.setVisibility(View.VISIBLE);
            } else {
                holder.scrollEndButton.setVisibility(View.GONE);
            }

            if(AppConfig.nightMode) {
                holder.nicknameView.setTextColor(Color.WHITE);
            } else {
                holder.nicknameView.setTextColor(AppConfig.primaryColor);
            }
            holder.dateView.setTextColor(walldatecl);
            holder.userNameView.setTextColor(walltextcl);

            // Sub post views are created anew on every bind, so the old ones are removed first.
            // Otherwise a recycled row would add a second set under the first.
            holder.subPostsLayout.removeAllViews();

            // Each subPosts entry is a JSON object. getString throws on any missing key, which
            // stops the loop and the rest of this phase; the error is logged under "jh". For each
            // entry the loop adds, in order, a name row, a user info row, the body and, unless
            // "bp" is "1", a like bar.
            for(int i = 0; i< posts.get(position).subPosts.length(); i++) {
                JSONObject msgObject = posts.get(position).subPosts.getJSONObject(i);

                LinearLayout nameSubPostsLayout = new LinearLayout(holder.context);
                nameSubPostsLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams nameSubPostsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                nameSubPostsLayoutParams.setMargins(0, 10, 0, 0);
                nameSubPostsLayout.setLayoutParams(nameSubPostsLayoutParams);

                TextView subPostClientNameView = new TextView(holder.context);
                subPostClientNameView.setTextSize(12);
                // Key "c" holds the sub post author's nickname, shown in the same colour and
                // typeface rules as the top-level nickname.
                subPostClientNameView.setText(msgObject.getString("c"));
                if(AppConfig.nightMode) {
                    subPostClientNameView.setTextColor(Color.WHITE);
                }else{
                    subPostClientNameView.setTextColor(AppConfig.primaryColor);
                }
                if(AppConfig.listLayout.equals("1")) {
                    subPostClientNameView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                LinearLayout.LayoutParams subPostClientNameViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The left margin of 38 indents the name under the parent post. The user info row
                // and the body use the same indent.
                subPostClientNameViewParams.setMargins(38, 4, 4, 0);
                subPostClientNameView.setPadding(0,0,2,0);

                // These values are copied into finals, so each handler below keeps the data of its
                // own entry.
                final String userId = msgObject.getString("uid");
                final String userName = msgObject.getString("uname");
                final String nickName = msgObject.getString("c");

                final String postDate = msgObject.getString("date");
                final String subId = msgObject.getString("subid");
                final String subText = msgObject.getString("t");

                // Authors named "admin" get no tap or long press. There is no clearing branch here
                // because every view in this loop is newly created.
                if(!msgObject.getString("c").equals("admin")){
                    subPostClientNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppConfig.enableFeatureCl = false;
                            if(!AppUtils.isNetworkAvailable(context)){
                                AppUtils.showShortToast("Cannot view user in offline mode", context);
                                return;
                            }
                            Intent viewItemIntent = new Intent(context, ViewUser.class);
                            viewItemIntent.putExtra("uid", userId);
                            viewItemIntent.putExtra("uname", userName);
                            viewItemIntent.putExtra("nname", nickName);
                            context.startActivity(viewItemIntent);
                        }
                    });
                    subPostClientNameView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AppConfig.enableFeatureCl = false;
                            AlertDialog.Builder adb;
                            // The two branches build the same dialog and handle items the same
                            // way. They differ only in the dark theme passed to the builder.
                            if(AppConfig.nightMode) {
                                adb = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                                adb.setTitle("Post by " + nickName + " (" + userName + ")");
                                adb.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == 2) {
                                            if (subText.length() > 0) {
                                                AppUtils.copyToClipboard(context, subText, "Text copied to clipboard");
                                            }
                                        }
                                        if(which == 0) {
                                            if (!AppUtils.isNetworkAvailable(context)) {
                                                AppUtils.showShortToast("Cannot view user in offline mode", context);
                                                return;
                                            }
                                            Intent viewItemIntent = new Intent(context, ViewUser.class);
                                            viewItemIntent.putExtra("uid", userId);
                                            viewItemIntent.putExtra("uname", userName);
                                            viewItemIntent.putExtra("nname", nickName);
                                            context.startActivity(viewItemIntent);
                                        }
                                        if(which == 1) {
                                            if(!AppUtils.isNetworkAvailable(context)){
                                                AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                                return;
                                            }
                                            Intent viewLikesIntent = new Intent(context, ViewLikesNoLikes.class);
                                            // The likes list for a sub post uses its "subid", not
                                            // the parent's post id.
                                            viewLikesIntent.putExtra("postid", subId);
                                            viewLikesIntent.putExtra("ltype", 1);
                                            viewLikesIntent.putExtra("pdate",postDate);
                                            viewLikesIntent.putExtra("puser",nickName);
                                            viewLikesIntent.putExtra("puname", userName);
                                            viewLikesIntent.putExtra("ptext",subText);
                                            context.startActivity(viewLikesIntent);
                                        }

                                        if(which == 3) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            } else {
                                adb = new AlertDialog.Builder(v.getContext());
                                adb.setTitle("Post by " + nickName + " (" + userName + ")");
                                adb.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == 2) {
                                            if (subText.length() > 0) {
                                                AppUtils.copyToClipboard(context, subText, "Text copied to clipboard");
                                            }
                                        }
                                        if(which == 0) {
                                            if (!AppUtils.isNetworkAvailable(context)) {
                                                AppUtils.showShortToast("Cannot view user in offline mode", context);
                                                return;
                                            }
                                            Intent viewItemIntent = new Intent(context, ViewUser.class);
                                            viewItemIntent.putExtra("uid", userId);
                                            viewItemIntent.putExtra("uname", userName);
                                            viewItemIntent.putExtra("nname", nickName);
                                            context.startActivity(viewItemIntent);
                                        }
                                        if(which == 1) {
                                            if(!AppUtils.isNetworkAvailable(context)){
                                                AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                                return;
                                            }
                                            Intent viewLikesIntent = new Intent(context, ViewLikesNoLikes.class);
                                            viewLikesIntent.putExtra("postid", subId);
                                            viewLikesIntent.putExtra("ltype", 1);
                                            viewLikesIntent.putExtra("pdate",postDate);
                                            viewLikesIntent.putExtra("puser",nickName);
                                            viewLikesIntent.putExtra("puname", userName);
                                            viewLikesIntent.putExtra("ptext",subText);
                                            context.startActivity(viewLikesIntent);
                                        }

                                        if(which == 3) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }

                            AlertDialog alertDialog = adb.create();
                            alertDialog.show();

                            return true;
                        }
                    });
                }
                subPostClientNameView.setLayoutParams(subPostClientNameViewParams);
                nameSubPostsLayout.addView(subPostClientNameView);


                // The date is text size 8 and uses the same date colour as the parent row.
                TextView subPostDateView = new TextView(holder.context);
                subPostDateView.setTextSize(8);
                subPostDateView.setText(msgObject.getString("date"));
                subPostDateView.setTextColor(walldatecl);
                LinearLayout.LayoutParams subPostDateViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subPostDateViewParams.setMargins(4, 4, 10, 0);
                subPostDateView.setPadding(4,0,2,2);
                subPostDateView.setLayoutParams(subPostDateViewParams);
                nameSubPostsLayout.addView(subPostDateView);

                // edited "1" adds a small pencil icon 15 density-scaled units high.
                if(msgObject.getString("edited").equals("1")){
                    ImageView subNameMsgEditIcon = new ImageView(holder.context);
                    LinearLayout.LayoutParams subNameMsgEditIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)AppUtils.scaleByDensity(15, holder.context));
                    subNameMsgEditIconParams.setMargins(0,8,12,0);
                    subNameMsgEditIcon.setLayoutParams(subNameMsgEditIconParams);
                    subNameMsgEditIcon.setImageResource(R.drawable.ic_mode_edit_black_18dp28);
                    nameSubPostsLayout.addView(subNameMsgEditIcon);
                }

                // A non-empty "np" adds an indicator that shows that text. Its background depends
                // on night mode.
                if(!msgObject.getString("np").equals("")){
                    TextView subPostNewIndicator = new TextView(holder.context);
                    subPostNewIndicator.setTextSize(8);
                    subPostNewIndicator.setText(msgObject.getString("np"));
                    subPostNewIndicator.setTextColor(Color.WHITE);

                    if(AppConfig.nightMode) {
                        subPostNewIndicator.setTextColor(AppConfig.lightTextColor);
                        subPostNewIndicator.setBackgroundResource(R.drawable.is_new_dark_mode);
                        subPostNewIndicator.setPadding(7,0,7,2);
                    } else {
                        subPostNewIndicator.setBackgroundResource(R.drawable.oval_button);
                        subPostNewIndicator.setPadding(7,0,7,2);
                    }

                    nameSubPostsLayout.addView(subPostNewIndicator);
                }

                // Views appear in the order they are added, so the name row goes in before the
                // user info row and the body.
                holder.subPostsLayout.addView(nameSubPostsLayout);

                LinearLayout subCut2 = new LinearLayout(holder.context);
                subCut2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams subCut2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subCut2Params.setMargins(38, 0, 0, 2);
                subCut2.setLayoutParams(subCut2Params);
                subCut2.setVerticalGravity(Gravity.CENTER_VERTICAL);

                // An empty "uname" leaves out the user name, the admin shield and the stars for
                // this sub post.
                if(!msgObject.getString("uname").equals("")){
                    TextView subPostUserNameView = new TextView(holder.context);
                    subPostUserNameView.setTextSize(9);
                    subPostUserNameView.setText(msgObject.getString("uname"));
                    subPostUserNameView.setTextColor(walltextcl);
                    LinearLayout.LayoutParams subPostUserNameViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    subPostUserNameViewParams.setMargins(0, 0, 8, 0);
                    subPostUserNameView.setPadding(0,0,2,2);
                    subPostUserNameView.setLayoutParams(subPostUserNameViewParams);
                    subCut2.addView(subPostUserNameView);

                    if(msgObject.getString("uname").equals("@admin")) {
                        ImageView adminShieldView = new ImageView(holder.context);
                        LinearLayout.LayoutParams adminShieldViewParams = new LinearLayout.LayoutParams((int)AppUtils.scaleByDensity(9, holder.context), (int)AppUtils.scaleByDensity(9, holder.context));
                        adminShieldView.setImageResource(R.drawable.admin_shield);
                        adminShieldView.setLayoutParams(adminShieldViewParams);
                        subCut2.addView(adminShieldView);
                    }
                }

                // The mark needs "isver" to be "1" and a non-null verifiedIcon. Each mark gets its
                // own copy of the icon, tinted with "vericlr".
                boolean isVerified = msgObject.getString("isver").equals("1");
                if(isVerified && verifiedIcon != null) {
                    ImageView subVerifiedIcon = new ImageView(holder.context);
                    LinearLayout.LayoutParams subVerifiedIconParams = new LinearLayout.LayoutParams((int)AppUtils.scaleByDensity(10, holder.context), (int)AppUtils.scaleByDensity(10, holder.context));
                    subVerifiedIconParams.setMargins(0,0,(int)AppUtils.scaleByDensity(3, holder.context),0);
                    subVerifiedIcon.setLayoutParams(subVerifiedIconParams);
                    Drawable subVerifiedMark = verifiedIcon.getConstantState().newDrawable().mutate();
                    subVerifiedMark.setColorFilter(Color.parseColor(msgObject.getString("vericlr")), PorterDuff.Mode.SRC_ATOP);
                    subVerifiedIcon.setImageDrawable(subVerifiedMark);
                    subCut2.addView(subVerifiedIcon);
                }

                // "myrep" "-1" leaves out the badge. Other values use the same bands as the
                // top-level rating: below 3, from 3 to under 4.5, and 4.5 or more.
                if(!msgObject.getString("myrep").equals("-1")){
                    TextView subPostRepView = new TextView(holder.context);
                    subPostRepView.setTextSize(7);
                    subPostRepView.setText(msgObject.getString("myrep"));
                    subPostRepView.setPadding(4,0,4,0);

                    float rating = 0;
                    try{
                        rating = Float.parseFloat(msgObject.getString("myrep"));
                    }catch(Exception ignored){}

                    if(rating < 3){
                        subPostRepView.setBackgroundResource(R.drawable.badge_ltgray);
                        subPostRepView.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                    }
                    if(rating >= 3 && rating < 4.5){
                        subPostRepView.setBackgroundResource(R.drawable.badge_dkgray);
                        subPostRepView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                    }
                    if(rating >= 4.5){
                        subPostRepView.setBackgroundResource(R.drawable.badge_top);
                        subPostRepView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                    }

                    subCut2.addView(subPostRepView);
                }

                if(!msgObject.getString("uname").equals("")){
                    // "mystar" must be an integer string. A count of zero or less adds no stars.
                    int starCnt = Integer.parseInt(msgObject.getString("mystar"));
                    if(starCnt > 0){
                        int starClr = Color.parseColor(msgObject.getString("mystarclr"));
                        WallStars stars = new WallStars(holder.context);
                        // The stars get a fixed box 70 by 9 density-scaled units.
                        stars.setLayoutParams(new LinearLayout.LayoutParams((int)AppUtils.scaleByDensity(70, holder.context), (int)AppUtils.scaleByDensity(9, holder.context)));
                        stars.setstar(starCnt, starClr, false);
                        subCut2.addView(stars);
                    }
                }

                holder.subPostsLayout.addView(subCut2);

                // A new WallPostObject for each sub post. The JSON keys fill the same slots as the
                // top-level call; for example "bp" goes in the accent colour slot and "isalert" in
                // the hidden slot.
                WallPostObject subPost = new WallPostObject(context);
                subPost.setPost(false, msgObject.getString("subid"), msgObject.getString("c"), msgObject.getString("t"), msgObject.getString("bp"), msgObject.getString("type"), msgObject.getString("img"), msgObject.getString("url"), msgObject.getString("urlt"), msgObject.getString("urltype"), msgObject.getString("pa"), msgObject.getString("date"), msgObject.getString("uid"), msgObject.getString("uname"), msgObject.getString("mentions"), msgObject.getString("isalert"), msgObject.getString("pstxt"));

                LinearLayout.LayoutParams subp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subp.setMargins(38, 0, 4, 4);
                subPost.setLayoutParams(subp);

                holder.subPostsLayout.addView(subPost);

                // bp "1" leaves out the like bar for this sub post. Otherwise "allowe" "1" builds
                // the same Edit button layout as the parent, and any other value adds the like box
                // alone.
                if(!msgObject.getString("bp").equals("1")) {
                    if (msgObject.getString("allowe").equals("1")) {
                        LinearLayout subPostLikeLayout = new LinearLayout(holder.context);
                        subPostLikeLayout.setOrientation(LinearLayout.HORIZONTAL);

                        // The second constructor argument is 34 here and 4f for the parent like
                        // box.
                        LikenolikeBox likenolikeBox = new LikenolikeBox(holder.context, 34, msgObject.getString("subid"), 0);
                        likenolikeBox.setLikes(msgObject.getString("likes"));
                        likenolikeBox.setNoLikes(msgObject.getString("nolikes"));
                        likenolikeBox.setMyLike(msgObject.getString("mylike"));

                        subPostLikeLayout.addView(likenolikeBox);

                        View subPostLikeSpacerLayout = new View(holder.context);
                        subPostLikeSpacerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        subPostLikeLayout.addView(subPostLikeSpacerLayout);

                        Button subPostLikeEditButton = Build.VERSION.SDK_INT >= 21 ? new Button(holder.context, null, 0, R.style.Button2) : new Button(holder.context, null, R.style.Button2);
                        subPostLikeEditButton.setBackgroundResource(R.drawable.button_selector2);
                        subPostLikeEditButton.setText("Edit");
                        subPostLikeEditButton.setTextSize(13);
                        subPostLikeEditButton.setAllCaps(false);

                        if(AppConfig.nightMode) {
                            subPostLikeEditButton.setTextColor(Color.WHITE);
                            Drawable subPostEditIcon = ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44);
                            subPostEditIcon.mutate();
                            subPostEditIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            subPostLikeEditButton.setCompoundDrawablesWithIntrinsicBounds(subPostEditIcon, null, null, null);
                        } else {
                            subPostLikeEditButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                        }

                        LinearLayout.LayoutParams subPostLikeEditButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        subPostLikeEditButtonParams.setMargins(0, 0, 22, (int) AppUtils.scaleByDensity(14, holder.context));
                        subPostLikeEditButton.setLayoutParams(subPostLikeEditButtonParams);

                        subPostLikeEditButton.setPadding(8,8,8,8);

                        final String subPostId  = msgObject.getString("subid");

                        subPostLikeEditButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!AppUtils.isNetworkAvailable(view.getContext())) {

                                    AppUtils.showShortToast(
                                            "Please go online to edit your post",
                                            view.getContext()
                                    );

                                    return;
                                }

                                // onEdit receives the sub post's own id together with the parent
                                // row's bind-time position.
                                if (editListener != null)
                                    editListener.onEdit(subPostId, position);
                            }
                        });

                        // allowetime is in seconds, with 120 when it cannot be parsed, so "45"
                        // hides this button 45000 ms after the bind.
                        int canEditSubPostTime = 120;

                        try {
                            canEditSubPostTime = Integer.parseInt(msgObject.getString("allowetime"));
                        } catch (Exception ignore) {/*ignore*/}

                        // Each sub post's hider is posted on its own new Handler, and delayHandler
                        // ends up holding the one created last.
                        holder.delayHandler = new Handler();
                        holder.delayHandler.postDelayed(new ButtonHider(subPostLikeEditButton), canEditSubPostTime * 1000);

                        subPostLikeLayout.addView(subPostLikeEditButton);

                        holder.subPostsLayout.addView(subPostLikeLayout);
                    } else {
                        LikenolikeBox likenolikeBox = new LikenolikeBox(holder.context, 34, msgObject.getString("subid"), 0);
                        likenolikeBox.setLikes(msgObject.getString("likes"));
                        likenolikeBox.setNoLikes(msgObject.getString("nolikes"));
                        likenolikeBox.setMyLike(msgObject.getString("mylike"));

                        holder.subPostsLayout.addView(likenolikeBox);
                    }
                }
            }

            // The reply and report handlers always carry the parent post's id, whichever sub post
            // is on screen.
            final String parentPostId = posts.get(position).postId;

            // The reply label is set only for the language codes "en" and "gr". For any other code
            // the button keeps its layout text or the text from an earlier bind.
            boolean pl = AppConfig.languageCode.equals("en");
            if(pl)
                holder.replyButton.setText("reply ");
            pl = AppConfig.languageCode.equals("gr");
            if(pl)
                holder.replyButton.setText("απάντηση ");

            // The dark outline background is applied only in night mode.
            if(AppConfig.nightMode) holder.replyButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);

            // Replies go to replyListener with the parent id and bind-time position. This tap has
            // no offline check.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (replyListener != null)
                    replyListener.onReply(parentPostId, position);
                }

            });

            // Reporting needs a network connection. When offline, a toast is shown and
            // reportListener is not called.
            holder.reportButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!AppUtils.isNetworkAvailable(v.getContext())) {

                        AppUtils.showShortToast(
                                "Please go online to be able to report this post",
                                v.getContext()
                        );

                        return;
                    }

                    if (reportListener != null)
                    reportListener.onReport(parentPostId);
                }

            });

            // The scroll-to-end tap also checks for a network connection, then passes the
            // bind-time position to itemActionListener.
            holder.scrollEndButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!AppUtils.isNetworkAvailable(v.getContext())) {

                        AppUtils.showShortToast(
                                "Please go online to be able to report this post",
                                v.getContext()
                        );

                        return;
                    }

                    if (itemActionListener != null)
                    itemActionListener.onAction(position);
                }

            });

        }catch(Exception ev){
            // Errors in the second phase are logged under "jh". The header phase has already run
            // by then.
            Log.d("jh", ev.toString());
        }
    }

    /**
     * Binds both ad layouts from the item's adData JSON. Every field is read first, and getString
     * throws on a missing key, so one absent key skips the whole bind and logs under "wallad". A
     * null adData leaves the row as it was.
     */
    private void bindAdViewHolder(AdViewHolder holder, final int position){
        try{
            JSONObject obj = posts.get(position).adData;
            if(obj != null){
                String border = obj.getString("border");
                String imgurl = obj.getString("img");
                String label = obj.getString("label");
                String labelsmall = obj.getString("labelsmall");
                String title = obj.getString("title");
                String description = obj.getString("text");
                String action = obj.getString("action");
                String actionbold = obj.getString("actiontbold");
                String actionbackcolor = obj.getString("actionbcolor");
                String actiontextcolor = obj.getString("actiontcolor");
                String labelfrontcolor = obj.getString("lbltcolor");
                String labelbackcolor = obj.getString("lblbcolor");
                String labelsmallfrontcolor = obj.getString("lblsmalltcolor");
                String labelsmallbackcolor = obj.getString("lblsmallbcolor");
                String titlefrontcolor = obj.getString("titlecolor");
                String descriptionfrontcolor = obj.getString("textcolor");
                obj.getString("background");
                // url1 is the base of the impression beacon, url2 is the target of clicks on the
                // ad, and adsbyurl is the target of the attribution line.
                final String impid = obj.getString("url1");
                final String link = obj.getString("url2");
                final String byText = obj.getString("adsby");
                String byTextColor = obj.getString("adsbytcolor");
                String byBackColor = obj.getString("adsbybcolor");
                final String byLink = obj.getString("adsbyurl");

                // Night mode uses fixed colours. Day mode parses each colour string from the ad; a
                // malformed one throws, and this inner catch skips the colours that follow while
                // the rest of the bind goes on.
                try{
                    if(AppConfig.nightMode){
                        holder.adButton.setTextColor(Color.WHITE);
                        holder.adButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                        holder.sponsorView.setTextColor(Color.LTGRAY);
                        holder.indicatorView.setTextColor(Color.LTGRAY);
                        holder.indicatorView.setBackgroundResource(R.drawable.roundshapealert_ad_dark_mode);
                        holder.titleView.setTextColor(Color.WHITE);
                        holder.textView.setTextColor(Color.LTGRAY);
                        holder.byView.setTextColor(Color.GRAY);
                    } else {
                        Color.parseColor(actionbackcolor);
                        int actiontextColor = Color.parseColor(actiontextcolor);
                        holder.adButton.setTextColor(actiontextColor);
                        int sponsorFrontColor = Color.parseColor(labelfrontcolor);
                        holder.sponsorView.setTextColor(sponsorFrontColor);
                        int labelbgcolor = Color.parseColor(labelbackcolor);
                        holder.sponsorView.setBackgroundColor(labelbgcolor);
                        int labelsmallfgcolor = Color.parseColor(labelsmallfrontcolor);
                        holder.indicatorView.setTextColor(labelsmallfgcolor);
                        int labelsmallbgcolor = Color.parseColor(labelsmallbackcolor);
                        // From API 16, where View.setBackground exists, the small label gets a
                        // PaintDrawable with corner radius 8. Older versions get a flat colour.
                        if(Build.VERSION.SDK_INT>=16) {
                            PaintDrawable grd = new PaintDrawable(labelsmallbgcolor);
                            grd.setCornerRadius(8);
                            holder.indicatorView.setBackground(grd);
                        }else{
                            holder.indicatorView.setBackgroundColor(labelsmallbgcolor);
                        }
                        int titlefgcolor = Color.parseColor(titlefrontcolor);
                        holder.titleView.setTextColor(titlefgcolor);
                        int descfgcolor = Color.parseColor(descriptionfrontcolor);
                        holder.textView.setTextColor(descfgcolor);
                        int byFgColor = Color.parseColor(byTextColor);
                        holder.byView.setTextColor(byFgColor);
                        int byBgColor = Color.parseColor(byBackColor);
                        holder.byView.setBackgroundColor(byBgColor);
                    }
                }catch(Exception ignore){}
                // In day mode border "1" adds the panel border and a white button background. Any
                // other value uses the uncoloured button background.
                if(AppConfig.nightMode) {
                    holder.layout.setBackgroundColor(AppConfig.cardBackgroundColor);
                }else {
                    if (border.equals("1")) {
                        holder.layout.setBackgroundResource(R.drawable.panelborder);
                        holder.adButton.setBackgroundResource(R.drawable.buttonnewwhite);
                    }else{
                        holder.adButton.setBackgroundResource(R.drawable.buttonnewnocolor);
                    }
                }
                // An empty title hides the view and clears its text. The text, small label,
                // sponsor and by line below follow the same rule.
                if(title.length()>0){
                    holder.titleView.setText(title);
                    holder.titleView.setVisibility(View.VISIBLE);
                }else{
                    holder.titleView.setText("");
                    holder.titleView.setVisibility(View.GONE);
                }
                // Click listeners are cleared first so a recycled holder does not keep handlers
                // from an earlier ad. They are attached again below only when a link exists.
                holder.titleView.setOnClickListener(null);
                holder.textView.setOnClickListener(null);
                holder.adButton.setOnClickListener(null);
                holder.byView.setOnClickListener(null);
                if(link.length()>0) {
                    if (holder.titleView != null) {
                        holder.titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap needs a non-empty link and a network connection.
                                // resolveActivity returns null when no app can open the URI, and
                                // then nothing starts.
                                if (link.length() > 0) {
                                    if(!AppUtils.isNetworkAvailable(v.getContext())){
                                        AppUtils.showShortToast("Cannot perform this action in offline mode. Please go online", v.getContext());
                                        return;
                                    }
                                    Uri webpage = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                }
                // The description size is fixed at 13 on every bind.
                holder.textView.setTextSize(13);
                if(description.length()>0){
                    holder.textView.setText(description);
                    holder.textView.setVisibility(View.VISIBLE);
                }else{
                    holder.textView.setText("");
                    holder.textView.setVisibility(View.GONE);
                }
                if(link.length()>0) {
                    if (holder.textView != null) {
                        holder.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (link.length() > 0) {
                                    if(!AppUtils.isNetworkAvailable(v.getContext())){
                                        AppUtils.showShortToast("Cannot perform this action in offline mode. Please go online", v.getContext());
                                        return;
                                    }
                                    Uri webpage = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                }
                if(labelsmall.length()>0){
                    holder.indicatorView.setText(labelsmall);
                    holder.indicatorView.setVisibility(View.VISIBLE);
                }else{
                    holder.indicatorView.setText("");
                    holder.indicatorView.setVisibility(View.GONE);
                }

                if(label.length()>0){
                    holder.sponsorView.setText(label);
                    holder.sponsorView.setVisibility(View.VISIBLE);
                }else{
                    holder.sponsorView.setText("");
                    holder.sponsorView.setVisibility(View.GONE);
                }

                if(byText.length()>0){
                    holder.byView.setText(byText);
                    holder.byView.setVisibility(View.VISIBLE);
                }else{
                    holder.byView.setText("");
                    holder.byView.setVisibility(View.GONE);
                }

                // The attribution line is clickable only when both its text and its link are
                // non-empty. Its tap has no offline check.
                if(byText.length()>0 && byLink.length()>0) {
                    if (holder.byView != null) {
                        holder.byView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (byLink.length() > 0) {
                                    Uri webpage = Uri.parse(byLink);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                }
                // The action button shows only when both the link and the action text are
                // non-empty. actiontbold "0" gives a regular typeface, and any other value gives
                // bold.
                if(link.length()>0 && action.length()>0){
                    holder.adButton.setText(action);
                    holder.adButton.setVisibility(View.VISIBLE);
                    if(actionbold.equals("0")){
                        holder.adButton.setTypeface(Typeface.DEFAULT);
                    }else{
                        holder.adButton.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }else{
                    holder.adButton.setText("");
                    holder.adButton.setVisibility(View.GONE);
                }

                if(link.length()>0) {
                    if (holder.adButton != null) {
                        holder.adButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (link.length() > 0) {
                                    if(!AppUtils.isNetworkAvailable(v.getContext())){
                                        AppUtils.showShortToast("Cannot perform this action in offline mode. Please go online", v.getContext());
                                        return;
                                    }
                                    Uri webpage = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                }

                // viewType 2 loads the image unchanged and without animation. Type 3 rounds it
                // with RoundedTransformation(16, 0). Both keep the source data in the disk cache
                // and show nophoto while loading.
                if(imgurl.length()>0) {
                    if (posts.get(position).viewType == 2) {
                        Glide.with(context)
                                .load(imgurl)
                                .apply(new com.bumptech.glide.request.RequestOptions()
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                                        .placeholder(R.drawable.nophoto)
                                        .dontAnimate()
                                )
                                .into(holder.imageView);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        Glide.with(context)
                                .load(imgurl)
                                .apply(new com.bumptech.glide.request.RequestOptions()
                                        .transform(new RoundedTransformation(16, 0))
                                        .placeholder(R.drawable.nophoto)
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                                )
                                .into(holder.imageView);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }
                    // Image taps open the same link as the title, text and button, under the same
                    // checks.
                    if (holder.imageView != null) {
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (link.length() > 0) {
                                    if(!AppUtils.isNetworkAvailable(v.getContext())){
                                        AppUtils.showShortToast("Cannot perform this action in offline mode. Please go online", v.getContext());
                                        return;
                                    }
                                    Uri webpage = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // An empty image URL hides the image view.
                    holder.imageView.setVisibility(View.GONE);
                }
                // the impression is reported only once per item
                if (impid.length() > 0){
                    // impressionSent lives on the WallPost itself, so scrolling the same ad back
                    // into view does not send the request again. It is set as soon as the request
                    // task starts, before any response arrives.
                    if(posts.get(position).impressionSent == 0) {
                        // The beacon URL is the item's url1 followed by fixed query parameters.
                        // For example "x?id=7" becomes
                        // "x?id=7&imp=yes&os=android&tc=<teamCode>&advid=<packageName>".
                        String beaconUrl = impid + "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.packageName;
                        // RequestTask receives the beacon URL and the team code as its two
                        // arguments.
                        new HttpUtil.RequestTask(holder.context).execute(beaconUrl, AppConfig.teamCode);
                        // The flag is set right after the task is started, without waiting for its
                        // result.
                        posts.get(position).impressionSent = 1;
                    }
                }
            }
        }catch(Exception e){
            // Errors in the ad bind are logged under "wallad".
            Log.d("wallad", e.toString());
        }
    }

    /**
     * Maps WallPost fields onto the alert: nickname is the title, userName the subtitle, postDate
     * the date, newBadge an optional title colour and accentColor the background. Any exception,
     * such as a malformed colour, is logged under "wallalert" and skips the rest of the bind.
     */
    private void bindAlertViewHolder(AlertViewHolder holder, final int position){
        try {
            holder.titleView.setText(posts.get(position).nickname);
            if(!posts.get(position).userName.equals("")){
                holder.subtitleView.setText(posts.get(position).userName);
                holder.subtitleView.setTextColor(Color.DKGRAY);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }else{
                holder.subtitleView.setVisibility(View.GONE);
            }

            if(!posts.get(position).postDate.equals("")){
                holder.dateView.setText(posts.get(position).postDate);
                holder.dateView.setVisibility(View.VISIBLE);
            }else{
                holder.dateView.setVisibility(View.GONE);
            }

            if(posts.get(position).newBadge.equals("")) {
                holder.titleView.setTextColor(AppConfig.primaryColor);
            }else{
                // A non-empty newBadge is parsed as a colour string for the title, so here it is
                // not badge text.
                final int color = Color.parseColor(posts.get(position).newBadge);
                holder.titleView.setTextColor(color);
            }

            // The body text is always dark gray, whatever the night-mode setting.
            holder.textView.setTextColor(Color.DKGRAY);
            holder.textView.setText(posts.get(position).text);

            // A non-empty photoUrl is loaded with Glide, showing nophoto while it loads. An empty
            // one hides the image.
            if (!posts.get(position).photoUrl.equals("")) {
                if (holder.imageView != null) {
                    String url = posts.get(position).photoUrl;
                    Glide.with(context)
                            .load(url)
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .placeholder(R.drawable.nophoto)
                            )
                            .into(holder.imageView);
                    holder.imageView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // linkType picks the button icon: "0" and "1" a link, "2" mail, "3" a photo, "4" play,
            // "5" download, "6" a place and "7" a call. Any other value leaves icon null, and the
            // button then gets no new icon.
            if(posts.get(position).linkUrl.length()>0){
                Drawable icon = null;
                if(posts.get(position).linkType.equals("0")){
                    // Each load also catches OutOfMemoryError, so a failed load only leaves the
                    // button without an icon.
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("1")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("2")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("3")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("4")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("5")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("6")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
                if(posts.get(position).linkType.equals("7")){
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }

                if(AppConfig.nightMode) {
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                    holder.actionButton.setTextColor(Color.WHITE);
                    if (icon != null) {
                        // The icon is mutated before tinting so other uses of the same resource
                        // stay untinted.
                        icon = icon.mutate();
                        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                }else{
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnewwhite);
                    holder.actionButton.setTextColor(Color.BLACK);
                }
                // The link is copied at bind time. Its tap needs only a non-empty URL and an app
                // that resolves the intent; it has no offline check.
                final String linkurl = posts.get(position).linkUrl;
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(posts.get(position).linkText);
                if(icon != null) {
                    holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                //noinspection Convert2Lambda
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(linkurl.length()>0) {
                            Uri webpage = Uri.parse(linkurl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }
                        }
                    }
                });
            }else{
                holder.actionButton.setVisibility(View.GONE);
            }

            // The alert's postId is the key used to remember that the alert was closed.
            final String cacheid = posts.get(position).postId;
            // closing an alert remembers its id so it is not shown again
            //noinspection Convert2Lambda
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // responseCache is created on first use. Keys are stored with a null value, so
                    // containsKey, not get, shows whether an alert was already closed, and a
                    // second tap on the same id does nothing.
                    if(AppConfig.responseCache == null){
                        AppConfig.responseCache = new HashMap<>();
                    }
                    if (!AppConfig.responseCache.containsKey(cacheid)) {
                        AppConfig.responseCache.put(cacheid, null);
                        // The map is saved to wallAlertsCacheFile before the row is removed from
                        // the list.
                        AppUtils.saveHashMap(AppConfig.responseCache, v.getContext(), AppConfig.wallAlertsCacheFile);

                        // The position is read from the holder at the time of the tap.
                        int currentPosition = holder.getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION when the holder no longer matches
                        // an item, for example while it is being removed, and then nothing is
                        // removed.
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            removeItem(currentPosition);
                        }
                    }
                }
            });

            // An empty accentColor gives a white background. Any other value must be a parsable
            // colour string.
            if(posts.get(position).accentColor.equals("")) {
                holder.layout.setBackgroundColor(Color.WHITE);
            }else {
                int bg = Color.parseColor(posts.get(position).accentColor);
                holder.layout.setBackgroundColor(bg);
            }
        }catch(Exception e){
            Log.d("wallalert", e.toString());
        }
    }

    /**
     * Removes the item from the shared list and notifies only that index. Rows after it move up
     * without being bound again, so the positions their handlers captured at bind time stay as
     * they were. An out-of-range index throws from List.remove.
     */
    public void removeItem(int position) {
        posts.remove(position);

        notifyItemRemoved(position);
    }

    /**
     * Reads viewType straight from the item. onCreateViewHolder accepts 1 to 4.
     */
    @Override
    public int getItemViewType(int position) {
        return posts.get(position).viewType;
    }

    /**
     * The count always equals the current size of the shared list.
     */
    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Hides a button after a delay without keeping it alive. The weak reference lets the button be
     * garbage collected if its row goes away before the delay ends, and run then does nothing.
     */
    private static class ButtonHider implements Runnable {
        WeakReference<Button> buttonRef;

        public ButtonHider(Button button) {
            buttonRef = new WeakReference<>(button);
        }

        @Override
        public void run() {
            Button button = buttonRef.get();
            if (button != null)
                button.setVisibility(View.GONE);
        }
    }

    /**
     * Receives hashtag names that the body view reports. Only top-level post bodies forward them.
     */
    public interface HashtagListener {
        void onHashtag(String text);
    }

    /**
     * Receives the parent post's id and the row position from bind time.
     */
    public interface ReplyListener {
        void onReply(String postId, int position);
    }

    /**
     * postId may be a sub post's id, while position is always the parent row's position from bind
     * time.
     */
    public interface EditListener {
        void onEdit(String postId, int position);
    }

    /**
     * Receives only the parent post's id. Sub posts have no report path in this adapter.
     */
    public interface ReportListener {
        void onReport(String postId);
    }

    /**
     * Called by the scroll-to-end button with the row position from bind time. That button shows
     * only when a post has more than five sub posts.
     */
    public interface ItemActionListener {
        void onAction(int position);
    }

}
