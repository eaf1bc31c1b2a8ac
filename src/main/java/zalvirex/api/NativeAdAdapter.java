/*
 * Renders a chat conversation in a RecyclerView, where each LinkDraft's visible field picks the
 * row type. Type 1 is a message bubble, 3 is a date label, 20 and 21 use the date layout but bind
 * nothing, 2 is a Google native ad shown in a TemplateView, and -1 is a clickable "view all" row.
 * Incoming bubbles (sourceType 1) sit left under senderName; outgoing ones (sourceType 2) sit
 * right under the user's nickname and show a send status taken from rank. updateStatus finds a row
 * by its note reference, changes its rank and rebinds it. Tapping a failed row calls the
 * RetryListener, and tapping "view all" calls the ItemClickListener.
 */
package zalvirex.api;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

public class NativeAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Both listeners may be left unset; every call site checks for null first.
         */
        private ItemClickListener itemClickListener;
        private RetryListener retryListener;
        private Drawable placeholderDrawable = null;
        private Drawable errorDrawable = null;
        private SparseArray<Handler> handlers = new SparseArray<>();
        private SparseArray<Runnable> runnables = new SparseArray<>();
        /**
         * Nickname shown on incoming (sourceType 1) bubbles.
         */
        String senderName = "";

        /**
         * Held by reference. updateStatus changes entries in place and notifies the adapter
         * itself; any other change to the list is the caller's to announce.
         */
        List<LinkDraft> items;
        /**
         * Margin in pixels on the bubble's outer side: a right margin for incoming bubbles, a left
         * margin for outgoing ones.
         */
        int itemMargin = 12;

        /**
         * Can be set at any time, because the listener field is read at click time, not at bind
         * time.
         */
        public void setOnItemClickListener(ItemClickListener listener) {
                itemClickListener = listener;
        }

        public void setOnRetryListener(RetryListener listener) {
                retryListener = listener;
        }

        NativeAdAdapter(List<LinkDraft> items, String senderName, int itemMargin) {
                this.items = items;
                this.senderName = senderName;
                this.itemMargin = itemMargin;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
                super.onAttachedToRecyclerView(recyclerView);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,int type){
                RecyclerView.ViewHolder viewHolder = null;
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view;
                switch (type) {
                        case 1:
                                // The layout choice reads AppConfig.nightMode when the holder is
                                // created; holders that already exist keep their layout until
                                // RecyclerView drops them.
                                if(AppConfig.nightMode){
                                            view = inflater.inflate(R.layout.cardview2_dark_mode,parent,false);
                                }else{
                                view = inflater.inflate(R.layout.cardview2,parent,false);
                                }

                                viewHolder = new MessageViewHolder(view);
                                break;
                        // Types 3, 20 and 21 all inflate the same date layout and holder, so they
                        // differ only in binding, where only 3 sets text.
                        case 3:
                                view = inflater.inflate(R.layout.itemdateview,parent,false);
                                viewHolder = new DateViewHolder(view);
                                break;
                        case 20:
                                view = inflater.inflate(R.layout.itemdateview,parent,false);
                                viewHolder = new DateViewHolder(view);
                                break;

                        case 21:
                                view = inflater.inflate(R.layout.itemdateview,parent,false);
                                viewHolder = new DateViewHolder(view);

                                break;
                        // An AdViewHolder starts its own ad request in its constructor, so each
                        // new ad holder loads one ad. Binding does nothing for type 2, so a
                        // recycled ad holder keeps the ad it already shows.
                        case 2:
                                 if(AppConfig.nightMode){
                                            view = inflater.inflate(R.layout.unifiednativead_dark_mode, parent, false);
                                            viewHolder = new AdViewHolder(view);

                                }else{
                                    view = inflater.inflate(R.layout.unifiednativead, parent, false);
                                    viewHolder = new AdViewHolder(view);
                                  }

                                break;
                        case -1:
                                if(AppConfig.nightMode){
                                        view = inflater.inflate(R.layout.itemviewall_dark_mode,parent,false);
                                }else{
                                        view = inflater.inflate(R.layout.itemviewall,parent,false);
                                }
                                viewHolder = new ViewAllViewHolder(view);
                        default:
                                // Do nothing
                                break;
                }
                // Any type not matched above leaves the holder null, so every item's visible value
                // must be one of the handled types.
                return viewHolder;
        }
        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder,int position)
        {
                switch (holder.getItemViewType()) {
                        case 1:
                                final MessageViewHolder messageHolder = (MessageViewHolder) holder;
                                // Reset on every bind, because a recycled row may come from any
                                // earlier message.
                                messageHolder.expCounter.setVisibility(View.GONE);
                                // Incoming rows: everything aligns left, the status line is hidden
                                // and the gap goes on the right. Each branch builds new
                                // LayoutParams, so a recycled row does not keep the other side's
                                // alignment.
                                if(items.get(position).sourceType == 1){
                                        messageHolder.postNickname.setText(senderName);
                                        messageHolder.msgLineLayout.setGravity(Gravity.LEFT);
                                        messageHolder.msgLine.setGravity(Gravity.LEFT);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                                        params.gravity = Gravity.LEFT;
                                        messageHolder.msgLine.setLayoutParams(params);
                                        messageHolder.statusLayout.setLayoutParams(params);
                                        messageHolder.msgStatus.setVisibility(View.GONE);
                                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params1.setMargins(0,0,itemMargin,0);
                                        messageHolder.bubbleBox.setLayoutParams(params1);
                                }

                                // Outgoing rows: the outer line layout aligns right while msgLine
                                // keeps left gravity inside the bubble. Their status line is made
                                // visible after the rank switch below.
                                if(items.get(position).sourceType == 2){
                                        messageHolder.postNickname.setText(AppConfig.userNickname);
                                        messageHolder.msgLineLayout.setGravity(Gravity.RIGHT);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                                        params.gravity = Gravity.LEFT;
                                        messageHolder.msgLine.setLayoutParams(params);
                                        messageHolder.statusLayout.setLayoutParams(params);
                                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params1.setMargins(itemMargin,0,0,0);
                                        messageHolder.bubbleBox.setLayoutParams(params1);
                                }

                                messageHolder.msgLine.setTextColor(Color.DKGRAY);
                                messageHolder.msgLine.setText(items.get(position).title);
                                messageHolder.msgLine.setTypeface(null,Typeface.NORMAL);
                                // The size is in scaled pixels, as with the one-argument
                                // TextView.setTextSize.
                                messageHolder.msgLine.setTextSize(14);
                                messageHolder.msgLine.setVisibility(View.VISIBLE);
                                // The secondary text line shows the item's image field as plain
                                // text.
                                messageHolder.msgWra.setText(items.get(position).image);
                                messageHolder.msgWra.setVisibility(View.VISIBLE);
                                // rank is the send state. -1 is Pending, 0 is Sending, 1 and 2 are
                                // Sent, and 3 is Failed with tap to retry. Every case sets its own
                                // color, and a click listener from a recycled row is cleared here.
                                messageHolder.itemView.setOnClickListener(null);
                                if(items.get(position).sourceType == 2 ){
                               // A rank outside -1 to 3 matches no case, so the status text and
                               // color stay as the recycled view last had them.
                               switch(items.get(position).rank){
                                        case 3:
                                                messageHolder.msgStatus.setText("Failed - Tap to retry");
                                                messageHolder.msgStatus.setTextColor(Color.parseColor("#ff0000"));
                                                // This click listener is cleared before the switch,
                                                // so only a failed row retries when tapped.
                                                messageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                                // Retry is offered only while note holds a
                                                                // reference. updateStatus empties note when status 1
                                                                // arrives, and after that the tap does nothing.
                                                                if(!items.get(position).note.equals("") && retryListener != null){
                                                                        // The row shows "Sending" at once, before the
                                                                        // listener reports back; the final state comes later
                                                                        // through updateStatus.
                                                                        messageHolder.msgStatus.setTextColor(Color.parseColor("#f26522"));
                                                                        messageHolder.msgStatus.setText("Sending");
                                                                        // Passes the message title, the position captured at
                                                                        // bind time and the note reference, which is the
                                                                        // refId that updateStatus searches for.
                                                                        retryListener.onRetry(items.get(position).title,position,items.get(position).note);
                                                                }
                                                        }
                                                });
                                                break;
                                        case 2:
                                                messageHolder.msgStatus.setText("Sent");
                                                messageHolder.msgStatus.setTextColor(Color.parseColor("#C4C4C4"));
                                                break;
                                        case 1:
                                                messageHolder.msgStatus.setText("Sent");
                                                messageHolder.msgStatus.setTextColor(Color.parseColor("#C4C4C4"));
                                                break;
                                        case 0:
                                                messageHolder.msgStatus.setText("Sending");
                                                messageHolder.msgStatus.setTextColor(Color.parseColor("#f26522"));
                                                break;
                                        case -1:
                                                messageHolder.msgStatus.setText("Pending");
                                                messageHolder.msgStatus.setTextColor(Color.parseColor("#C4C4C4"));
                                                break;

                               }
                                        // Only outgoing rows make the status visible; incoming
                                        // rows hid it above.
                                        messageHolder.msgStatus.setVisibility(View.VISIBLE);
                                }
                                // Runs after the status switch, so the color chosen here is the
                                // one that stays on msgLine.
                                if(AppConfig.nightMode){
                                        messageHolder.msgLine.setTextColor(Color.WHITE);
                                        messageHolder.postNickname.setTextColor(AppConfig.lightTextColor);
                                }else{
                                        messageHolder.msgLine.setTextColor(Color.DKGRAY);
                                }
                                break;
                        case 3:
                                ((DateViewHolder)holder).itemDate.setText(items.get(position).image);
                                break;
                        case 20:

                                break;
                        case 21:

                                break;
                        case 2:

                                break;
                        case -1:
                                ((ViewAllViewHolder)holder).itemDate.setText(items.get(position).title);
                                ((ViewAllViewHolder)holder).itemDate.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                if(itemClickListener != null){
                                                        // Reports the position captured at bind time and the
                                                        // item count at the moment of the tap.
                                                        itemClickListener.onItemClick(position,items.size());
                                                }
                                        }
                                });
                                break;
                        default:
                                // Do nothing
                                break;
                }
        }
        @Override
        public int getItemViewType ( int position){

                // Each item's visible value is its view type and must match a case in
                // onCreateViewHolder.
                return items.get(position).visible;
        }
        @Override
        public int getItemCount(){
                return items.size();
        }


        /**
         * Walks from the last item back and stops at the first one whose non-empty note equals
         * refId, so items with an empty note never match. With notes "", "a" and "b",
         * updateStatus("b", 1) sets rank 1 on index 2, empties its note and rebinds only that row.
         * Any status other than 1 keeps the note, so the row can still be found and updated again.
         * An unknown refId changes nothing.
         */
        public void updateStatus(String refId,int newStatus){
                int index =-1;
                for (int i = items.size()-1; i >= 0; i--) {
                        if (!items.get(i).note.equals("")){
                                if( items.get(i).note.equals(refId)) {
                                        index = i;
                                        if(newStatus == 1){
                                                items.get(index).note = "";
                                        }
                                        items.get(index).rank = newStatus;
                                        // Rebinds only this row, so the status switch in
                                        // onBindViewHolder shows the new rank.
                                        notifyItemChanged(index);
                                        break;
                                }
                        }
                }


        }

        /**
         * Holder for types 3, 20 and 21, which share the date layout.
         */
        public static class DateViewHolder extends RecyclerView.ViewHolder {
                TextView itemDate;
                DateViewHolder(View itemView) {
                        super(itemView);
                        itemDate = (TextView) itemView.findViewById(R.id.itemdate);

                }
        }
        /**
         * Looks up the same itemdate id as the date row, but inside the view-all layout.
         */
        public static class ViewAllViewHolder extends RecyclerView.ViewHolder {
                TextView itemDate;
                ViewAllViewHolder(View itemView) {
                        super(itemView);
                        itemDate = (TextView) itemView.findViewById(R.id.itemdate);
                }
        }
        /**
         * Photo, like button and counter are hidden once here; binding hides the counter again for
         * each message row.
         */
        public static class MessageViewHolder extends RecyclerView.ViewHolder {
                TextView msgLine;
                TextView msgWra;
                TextView msgStatus;
                TextView expCounter;
                ImageView msgPhoto;
                ImageButton likeButton;
                TextView postNickname;
                private LinearLayout msgLineLayout;
                private LinearLayout statusLayout;
                private LinearLayout bubbleBox;

                MessageViewHolder(View itemView) {
                        super(itemView);
                        msgLineLayout = (LinearLayout) itemView.findViewById(R.id.msglinelayout);
                        bubbleBox = (LinearLayout) itemView.findViewById(R.id.bubblebox);
                        statusLayout = (LinearLayout) itemView.findViewById(R.id.statuslayout);
                        msgLine = (TextView) itemView.findViewById(R.id.msgline);
                        msgStatus = (TextView) itemView.findViewById(R.id.msgstatus);
                        msgWra = (TextView) itemView.findViewById(R.id.msgwra);
                        expCounter = (TextView) itemView.findViewById(R.id.expcounter);
                        postNickname = (TextView) itemView.findViewById(R.id.postnickname);
                        msgPhoto = (ImageView) itemView.findViewById(R.id.msgphoto);
                        likeButton = (ImageButton) itemView.findViewById(R.id.ilikebutton);
                        msgPhoto.setVisibility(View.GONE);
                        likeButton.setVisibility(View.GONE);
                        expCounter.setVisibility(View.GONE);
                }
        }
        /**
         * Loads one native ad as soon as the holder is created, not when it is bound. The template
         * stays hidden behind the loading text until an ad arrives; it is then styled and shown.
         * If loading fails, only the loading text is hidden, which leaves the row blank.
         */
        public class AdViewHolder extends RecyclerView.ViewHolder {
                AdViewHolder(View itemView) {
                        super(itemView);
                        final TextView loadingText = (TextView) itemView.findViewById(R.id.loadingadtext);
                        final TemplateView template = (TemplateView) itemView.findViewById(R.id.my_template);
                        final ColorDrawable lightBackground = new ColorDrawable(Color.WHITE);
                        final ColorDrawable darkBackground = new ColorDrawable(AppConfig.cardBackgroundColor);
                        template.setVisibility(View.GONE);

                        // AppConfig.deviceModel is passed in the place where AdLoader.Builder
                        // takes its ad unit id.
                        AdLoader adLoader = new AdLoader.Builder(itemView.getContext(), AppConfig.deviceModel)
                                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                        @Override
                                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                                NativeTemplateStyle styles = null;

                                                // The background is chosen when the ad arrives, from
                                                // AppConfig.nightMode at that moment.
                                                if (AppConfig.nightMode) {
                                                        styles = new
                                                                NativeTemplateStyle.Builder()
                                                                .withMainBackgroundColor(darkBackground)
                                                                .build();

                                                } else {
                                                        styles = new
                                                                NativeTemplateStyle.Builder()
                                                                .withMainBackgroundColor(lightBackground)
                                                                .build();

                                                }
                                                template.setStyles(styles);
                                                template.setNativeAd(unifiedNativeAd);
                                                loadingText.setVisibility(View.GONE);
                                                template.setVisibility(View.VISIBLE);
                                        }

                                })
                                .withAdListener(new AdListener() {
                                        @Override
                                        public void onAdFailedToLoad(int errorCode) {
                                                loadingText.setVisibility(View.GONE);
                                        }
                                })
                                .withNativeAdOptions(new NativeAdOptions.Builder()
                                                .build())
                                .build();
                        // There are four request variants. loadState 1 adds an AdMob extras bundle
                        // with "npa" set to "1", and enableAdFeatureCp adds a test device id. Both
                        // flags are read once, when the holder is created.
                        final AdRequest adRequest;
                        if(AppConfig.loadState == 1) {
                                final Bundle extras = new Bundle();
                                extras.putString("npa", "1");

                                if(AppConfig.enableAdFeatureCp) {
                                        adRequest = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .addTestDevice("YOUR_TEST_DEVICE_ID")
                                                .build();
                                }else{
                                        adRequest = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .build();
                                }
                        }else{
                                if(AppConfig.enableAdFeatureCp) {
                                        adRequest = new AdRequest.Builder()
                                                .addTestDevice("YOUR_TEST_DEVICE_ID")
                                                .build();
                                }else{
                                        adRequest = new AdRequest.Builder()
                                                .build();
                                }
                        }
                        //  Load the Native ad with the ad request.
                        adLoader.loadAds(adRequest, 1);
                }
        }
        /**
         * Called when a failed row is tapped, with the message title, its bound position and its
         * note reference.
         */
        public interface RetryListener{

                void onRetry(String text,int id,String refUrl);
        }
        /**
         * Receives the view-all row's bound position and the item count at tap time.
         */
        public interface ItemClickListener{

                void onItemClick(int position,int size);
        }

}
