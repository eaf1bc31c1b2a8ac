/*
 * Binds a list of ProductInfo records to RecyclerView rows of three kinds: link rows, self-served
 * ad rows described by a JSON payload, and native banner ads loaded through the Facebook ads SDK.
 * getItemViewType passes each item's id to onCreateViewHolder, which picks a layout from that id
 * and the current display mode, and onBindViewHolder then fills the holder from the item's fields.
 * The display mode lives in a static field that both row holders' constructors and the native ad
 * callback read, so each adapter writes its own mode there before creating or binding rows.
 * Binding and markItemSeen write per-item state (the seen flag and the impression flag) into the
 * caller's list, which the adapter holds by reference.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * RecyclerView adapter for a feed of ProductInfo rows. The view type is read straight from each
 * item's id: 1 is a link row, 2 is a row built from a JSON payload, 20 is a native banner ad. Any
 * other id gets a null holder from onCreateViewHolder, which RecyclerView does not accept.
 */
public class LinkItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Caches the views of a link row once per inflated layout. One holder class serves the plain,
	 * card and timeline link layouts, so each id looked up here is expected in all three; an id
	 * missing from a layout leaves its field null.
	 */
	public static class LinkViewHolder extends RecyclerView.ViewHolder {
		Context context;
		TextView titleView;
		TextView sourceView;
		TextView dateView;
		TextViewTimeline prettyDateView;
		TextView headTitleView;
		TextView adLabelView;
		TextView adButtonView;
		ImageView image;
		ImageView sourceIcon;
		android.support.v7.widget.CardView cardView;
		/**
		 * These starting values are replaced in the constructor by #a1a1a1 and #808080.
		 * lightTextColor dims seen rows and greyTextColor colours timeline labels whose flag is
		 * not "1".
		 */
		int lightTextColor = 0xFFCCCCCC;
		int greyTextColor = 0xFFCCCCCC;
		/**
		 * Keeps the date colour from the freshly inflated layout, so binding an unseen row can
		 * restore it after a seen row dimmed this recycled holder.
		 */
		int dateTextColor;

		LinkViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			image = (ImageView) itemView.findViewById(R.id.linkimg);
			sourceIcon = (ImageView) itemView.findViewById(R.id.linkimgsource);
			// In mode "0" cardView stays null, so every bind step that touches the card checks for
			// null first.
			if (!LinkItemAdapter.viewMode.equals("0")) cardView = (android.support.v7.widget.CardView) itemView.findViewById(R.id.card_view);

			titleView = (TextView) itemView.findViewById(R.id.linktitle);
			sourceView = (TextView) itemView.findViewById(R.id.linksource);
			dateView = (TextView) itemView.findViewById(R.id.linkdate);
			prettyDateView = (TextViewTimeline) itemView.findViewById(R.id.linkprettydate);
			headTitleView = (TextView) itemView.findViewById(R.id.headtitle);
			adLabelView = (TextView) itemView.findViewById(R.id.ladindi);
			dateTextColor = dateView.getCurrentTextColor();
			adButtonView = (TextView) itemView.findViewById(R.id.linkadbutton);
			lightTextColor = Color.parseColor("#a1a1a1");
			greyTextColor = Color.parseColor("#808080");
		}
	}

	/**
	 * Mirrors LinkViewHolder for JSON ad rows, but the linkimgsource id is cast to an ImageButton
	 * that carries the ad-attribution control, and the small ad label comes from adlabelsmall
	 * instead of ladindi.
	 */
	public static class AdViewHolder extends RecyclerView.ViewHolder {
		Context context;
		TextView titleView;
		TextView sourceView;
		TextView dateView;
		TextViewTimeline prettyDateView;
		TextView headTitleView;
		TextView adLabelView;
		TextView adButtonView;
		ImageView image;
		ImageButton sourceButton;
		android.support.v7.widget.CardView cardView;
		int lightTextColor = 0xFFCCCCCC;
		int greyTextColor = 0xFFCCCCCC;

		AdViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			image = (ImageView) itemView.findViewById(R.id.linkimg);
			sourceButton = (ImageButton) itemView.findViewById(R.id.linkimgsource);
			if (!LinkItemAdapter.viewMode.equals("0")) cardView = (android.support.v7.widget.CardView) itemView.findViewById(R.id.card_view);
			titleView = (TextView) itemView.findViewById(R.id.linktitle);
			sourceView = (TextView) itemView.findViewById(R.id.linksource);
			dateView = (TextView) itemView.findViewById(R.id.linkdate);
			prettyDateView = (TextViewTimeline) itemView.findViewById(R.id.linkprettydate);
			headTitleView = (TextView) itemView.findViewById(R.id.headtitle);
			adLabelView = (TextView) itemView.findViewById(R.id.adlabelsmall);
			adButtonView = (TextView) itemView.findViewById(R.id.linkadbutton);
			lightTextColor = Color.parseColor("#a1a1a1");
			greyTextColor = Color.parseColor("#808080");
		}
	}

	/**
	 * Held by reference: markItemSeen, replaceItem, removeItem and the impression step in
	 * onBindViewHolder all change the caller's list or the items in it.
	 */
	List<ProductInfo> items;
	/**
	 * This field is static, so it is shared by every adapter instance and by both holders'
	 * constructors. Each adapter copies its own mode into it before it creates or binds rows.
	 */
	static String viewMode = "0";
	/**
	 * Handed to every NativeAdViewHolder; an empty value makes those rows load no ad.
	 */
	String placementId = "";
	/**
	 * This adapter's own display mode. "1" selects the card layouts, "2" the timeline layouts, and
	 * "0" or any other value the plain layouts.
	 */
	String mode = "0";
	/**
	 * When false, link rows hide their image whatever the item's image URL is, and the source icon
	 * is not touched by the bind.
	 */
	boolean showImages = true;

	public LinkItemAdapter(List<ProductInfo> items, String viewMode, boolean showImages, String placementId) {
		this.items = items;
		// This assignment goes through the instance but writes the static field. Each adapter
		// also keeps its own copy, which it restores before creating or binding rows.
		this.viewMode = viewMode;
		this.mode = viewMode;
		this.showImages = showImages;
		this.placementId = placementId;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	/**
	 * The id doubles as the view type, so RecyclerView only reuses a holder for items with the
	 * same id and a link holder never receives an ad item.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).id;
	}

	/**
	 * Sets the item's flags to 1, which onBindViewHolder reads for link items whose enabledFlag is
	 * "1" to dim the row, then redraws only that row. An empty list is skipped before any lookup,
	 * and an index outside the list throws inside the try and is ignored, so nothing changes.
	 */
	public void markItemSeen(int index) {
		try {
			if (items.size() > 0) {
				items.get(index).flags = 1;
				notifyItemChanged(index);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Removes the item at index and appends the new items after the last item: with [A, B, C],
	 * index 1 and list [X, Y] the result is [A, C, X, Y]. Positions after index shift, so
	 * notifyDataSetChanged rebinds every row.
	 */
	public void replaceItem(List<ProductInfo> list, int index) {
		items.remove(index);
		items.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * An out-of-range index throws from List.remove before any notification is sent, and the
	 * exception reaches the caller. notifyItemRemoved shifts later positions down by one.
	 */
	public void removeItem(int index) {
		items.remove(index);
		notifyItemRemoved(index);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		viewMode = mode;
		// Stays null for any view type not handled by the switch below.
		RecyclerView.ViewHolder viewHolder = null;
		View v = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case 1:
				// Mode "1" picks the card layout, "2" the timeline layout, and "0" or any other
				// value the plain list layout.
				switch (viewMode) {
					case "0":
						v = inflater.inflate(R.layout.linkitem, parent, false);
						viewHolder = new LinkViewHolder(v);
						break;
					case "1":
						v = inflater.inflate(R.layout.linkitemcard, parent, false);
						viewHolder = new LinkViewHolder(v);
						break;
					case "2":
						v = inflater.inflate(R.layout.linkitemtimeline, parent, false);
						viewHolder = new LinkViewHolder(v);
						break;
					default:
						v = inflater.inflate(R.layout.linkitem, parent, false);
						viewHolder = new LinkViewHolder(v);
						break;
				}

				break;
			case 2:
				switch (viewMode) {
					// Same mode mapping as for link rows, using the ad variant of each layout.
					case "0":
						v = inflater.inflate(R.layout.linkitemad, parent, false);
						viewHolder = new AdViewHolder(v);
						break;
					case "1":
						v = inflater.inflate(R.layout.linkitemcardad, parent, false);
						viewHolder = new AdViewHolder(v);
						break;
					case "2":
						v = inflater.inflate(R.layout.linkitemtimelinead, parent, false);
						viewHolder = new AdViewHolder(v);
						break;
					default:
						v = inflater.inflate(R.layout.linkitemad, parent, false);
						viewHolder = new AdViewHolder(v);
						break;
				}
				break;
			case 20:
				v = inflater.inflate(R.layout.fb_native_ad_banner, parent, false);
				// The holder starts loading its banner in its constructor, so one request is made
				// per created holder, not per bind.
				viewHolder = new NativeAdViewHolder(v, placementId);
				break;
		}
		return viewHolder;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		viewMode = mode;
		// Switches on the holder's own type, which RecyclerView took from getItemViewType when it
		// created the holder.
		switch (holder.getItemViewType()) {
			case 1:
				final LinkViewHolder linkHolder = (LinkViewHolder) holder;
				// Any exception while binding, such as a null string field on the item, is logged
				// and the rest of this row's binding is skipped, so the recycled holder keeps what
				// it showed before.
				try {
					if (showImages) {
						// category holds the image URL, and an empty string means the row has no
						// picture. count holds a drawable resource id for the source icon, with 0
						// meaning no icon.
						if (!items.get(position).category.equals("")) {
							// In mode "0" the image keeps its natural scale. The other modes add
							// centerCrop() before the rounded corners so the image fills the card-style
							// frame.
							if (viewMode.equals("0")) {
								Glide.with(linkHolder.context)
										.load(items.get(position).category)
										.apply(new RequestOptions().transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))
										.into(linkHolder.image);
							} else {
								Glide.with(linkHolder.context)
										.load(items.get(position).category)
										.apply(new RequestOptions().centerCrop().transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))
										.into(linkHolder.image);
							}
							if (items.get(position).count == 0) {
								linkHolder.sourceIcon.setVisibility(View.GONE);
							} else {
								linkHolder.sourceIcon.setImageResource(items.get(position).count);
								linkHolder.sourceIcon.setVisibility(View.VISIBLE);
							}
						} else {
							// Without a picture the image view is hidden, but the source icon
							// still shows when count is non-zero.
							if (items.get(position).count == 0) {
								linkHolder.image.setVisibility(View.GONE);
								linkHolder.sourceIcon.setVisibility(View.GONE);
							} else {
								linkHolder.image.setVisibility(View.GONE);
								linkHolder.sourceIcon.setImageResource(items.get(position).count);
								linkHolder.sourceIcon.setVisibility(View.VISIBLE);
							}
						}
					}

					// A recycled holder whose image was hidden for an earlier item is made visible
					// again here.
					if (showImages) {
						if (!items.get(position).category.equals("")) {
							linkHolder.image.setVisibility(View.VISIBLE);
						}
					}
					if (!showImages) {
						linkHolder.image.setVisibility(View.GONE);
					}

					// Night mode takes priority over the theme and uses white and light grey text.
					// The light theme uses the item's own colours, while the dark theme keeps the
					// item colour only for the source line.
					if (AppConfig.nightMode) {
						linkHolder.titleView.setTextColor(Color.WHITE);
						linkHolder.sourceView.setTextColor(Color.LTGRAY);
					} else if (!AppConfig.isDarkTheme) {
						linkHolder.titleView.setTextColor(items.get(position).primaryColor);
						linkHolder.sourceView.setTextColor(items.get(position).secondaryColor);
					} else {
						linkHolder.titleView.setTextColor(Color.DKGRAY);
						linkHolder.sourceView.setTextColor(items.get(position).secondaryColor);
					}
					// name is the row title, and image is the source text shown under it; an empty
					// image hides the source line.
					linkHolder.titleView.setText(items.get(position).name);

					linkHolder.sourceView.setText(items.get(position).image);

					if (items.get(position).image.equals("")) {
						linkHolder.sourceView.setVisibility(View.GONE);
					} else {
						linkHolder.sourceView.setVisibility(View.VISIBLE);
					}

					// subtitle selects the row kind: "0" is a section header that shows name in
					// headTitleView and hides the card and body texts, "-1" is a row with an empty
					// title and date, and any other value is a normal link row.
					if (items.get(position).subtitle.equals("0")) {
						if (!viewMode.equals("") && linkHolder.cardView != null) {
							linkHolder.cardView.setVisibility(View.GONE);
						}
						linkHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
						linkHolder.headTitleView.setText(items.get(position).name);
						linkHolder.headTitleView.setVisibility(View.VISIBLE);
						linkHolder.headTitleView.setTextColor(items.get(position).secondaryColor);
						linkHolder.titleView.setVisibility(View.GONE);
						linkHolder.sourceView.setVisibility(View.GONE);
						linkHolder.dateView.setVisibility(View.GONE);
						linkHolder.prettyDateView.style = 1;
						if (viewMode.equals("2")) {
							linkHolder.prettyDateView.setVisibility(View.VISIBLE);
							linkHolder.prettyDateView.setText("");
						} else {
							linkHolder.prettyDateView.setVisibility(View.GONE);
						}
					} else if (items.get(position).subtitle.equals("-1")) {
						linkHolder.headTitleView.setVisibility(View.GONE);
						linkHolder.titleView.setText("");
						linkHolder.dateView.setText("");
						linkHolder.titleView.setVisibility(View.VISIBLE);
						// Both non-header branches set the source text size, 13sp here and 9sp for
						// normal rows, because a recycled holder can still carry the other size.
						linkHolder.sourceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						linkHolder.sourceView.setVisibility(View.VISIBLE);
						linkHolder.prettyDateView.style = 1;
						if (viewMode.equals("2")) {
							linkHolder.prettyDateView.setVisibility(View.VISIBLE);
							linkHolder.prettyDateView.setText("");
						} else {
							linkHolder.prettyDateView.setVisibility(View.GONE);
						}
						if (!viewMode.equals("0") && linkHolder.cardView != null) {
							linkHolder.cardView.setVisibility(View.VISIBLE);
						}
					} else {
						linkHolder.sourceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
						linkHolder.headTitleView.setVisibility(View.GONE);
						linkHolder.titleView.setVisibility(View.VISIBLE);
						linkHolder.sourceView.setVisibility(View.VISIBLE);
						linkHolder.dateView.setVisibility(View.VISIBLE);
						linkHolder.dateView.setText(items.get(position).text);
						linkHolder.prettyDateView.style = 0;
						if (viewMode.equals("2")) {
							// In timeline mode, subtitles "200", "300" and "600" switch the pretty
							// date to style 1 like headers; every other normal row keeps style 0.
							if (items.get(position).subtitle.equals("200") || items.get(position).subtitle.equals("300") || items.get(position).subtitle.equals("600")) {
								linkHolder.prettyDateView.style = 1;
							}
							linkHolder.prettyDateView.lineMode = 1;
						} else {
							linkHolder.prettyDateView.lineMode = 0;
						}
						linkHolder.prettyDateView.setVisibility(View.VISIBLE);
						// date is a "label|flag" pair: for "Today|1" the pretty date and the
						// hidden ad button both read Today and take the highlight colour, while
						// any other flag gives grey. A value without '|' makes lt[1] throw, and
						// the outer catch skips the rest of this bind.
						if (!items.get(position).date.equals("")) {
							String[] lt = items.get(position).date.split("\\|");
							linkHolder.prettyDateView.setText(lt[0]);
							linkHolder.adButtonView.setText(lt[0]);
							if (lt[1].equals("1")) {
								if (AppConfig.nightMode) {
									linkHolder.prettyDateView.setTextColor(Color.WHITE);
									linkHolder.adButtonView.setTextColor(Color.WHITE);
								} else {
									linkHolder.prettyDateView.setTextColor(items.get(position).primaryColor);
									linkHolder.adButtonView.setTextColor(items.get(position).primaryColor);
								}
							} else {
								linkHolder.prettyDateView.setTextColor(linkHolder.greyTextColor);
								linkHolder.adButtonView.setTextColor(Color.DKGRAY);
							}
						}

						// In card modes the card is made visible again because a recycled holder
						// may have hidden it while showing a header.
						if (!viewMode.equals("0") && linkHolder.cardView != null) {
							linkHolder.cardView.setVisibility(View.VISIBLE);
							if (AppConfig.nightMode) {
								linkHolder.cardView.setBackgroundColor(AppConfig.cardBackgroundColor);
							}
						}

						// Mode "0" has no card, so the row background itself takes the night
						// colour or the ripple drawable.
						if (viewMode.equals("0")) {
							if (AppConfig.nightMode) {
								linkHolder.itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
							} else {
								linkHolder.itemView.setBackgroundResource(R.drawable.ripple);
							}
						}
						// Link rows never show the ad label or the ad button.
						linkHolder.adLabelView.setVisibility(View.GONE);
						linkHolder.adButtonView.setVisibility(View.GONE);
						linkHolder.prettyDateView.setVisibility(View.VISIBLE);
					}
					// Dimming only applies to items whose enabledFlag is "1". Rows that are not
					// seen reset the image and source icon alpha and the date text colour.
					if (items.get(position).enabledFlag.equals("1")) {
						// A flags value of 1 marks a seen row: its texts take lightTextColor and
						// its images drop to alpha 100 out of 255, about 39% opacity.
						if (items.get(position).flags == 1) {
							linkHolder.titleView.setTextColor(linkHolder.lightTextColor);
							linkHolder.sourceView.setTextColor(linkHolder.lightTextColor);
							linkHolder.prettyDateView.setTextColor(linkHolder.lightTextColor);
							linkHolder.dateView.setTextColor(linkHolder.lightTextColor);
							// setImageAlpha exists from API 16; older releases use
							// ImageView.setAlpha(int), which takes the same 0 to 255 range.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								linkHolder.image.setImageAlpha(100);
								if (linkHolder.sourceIcon.getVisibility() == View.VISIBLE) {
									linkHolder.sourceIcon.setImageAlpha(100);
								}
							} else {
								linkHolder.image.setAlpha(100);
								if (linkHolder.sourceIcon.getVisibility() == View.VISIBLE) {
									linkHolder.sourceIcon.setAlpha(100);
								}
							}
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								linkHolder.image.setImageAlpha(255);
								linkHolder.sourceIcon.setImageAlpha(255);
							} else {
								linkHolder.image.setAlpha(255);
								linkHolder.sourceIcon.setAlpha(255);
							}
							linkHolder.dateView.setTextColor(linkHolder.dateTextColor);

						}
					}
				} catch (Exception e) {
					Log.d("jh", e.toString());
				}
				break;

			case 2:
				AdViewHolder adHolder = (AdViewHolder) holder;
				try {
					// Every key is read with getString, which throws when the key is missing, so
					// the payload needs all 22 keys; one absent key sends control to the outer
					// catch and none of this ad is bound. A null payload leaves the holder as it
					// was.
					JSONObject payload = items.get(position).payload;
					if (payload != null) {
						String imgUrl = payload.getString("img");
						String label = payload.getString("label");
						String labelSmall = payload.getString("labelsmall");
						String title = payload.getString("title");
						String text = payload.getString("text");
						String actionText = payload.getString("action");
						String actionTextBold = payload.getString("actiontbold");
						String actionBackgroundColor = payload.getString("actionbcolor");
						String actionTextColor = payload.getString("actiontcolor");
						String labelTextColor = payload.getString("lbltcolor");
						String labelBackgroundColor = payload.getString("lblbcolor");
						String labelSmallTextColor = payload.getString("lblsmalltcolor");
						String labelSmallBackgroundColor = payload.getString("lblsmallbcolor");
						String titleColor = payload.getString("titlecolor");
						String textColor = payload.getString("textcolor");
						String backgroundColor = payload.getString("background");
						String impUrl = payload.getString("url1");
						String clickUrl = payload.getString("url2");
						String adsByText = payload.getString("adsby");
						String adsByTextColor = payload.getString("adsbytcolor");
						String adsByBackgroundColor = payload.getString("adsbybcolor");
						String adsByUrl = payload.getString("adsbyurl");

						// make the design night mode aware
						try {
							// Color.parseColor throws on a malformed colour string, and the inner
							// catch swallows that, so styling stops at the bad value while the
							// texts and links below are still bound.
							if (AppConfig.nightMode) {
								if (viewMode.equals("0")) {
									adHolder.itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
								}
								adHolder.adButtonView.setTextColor(Color.WHITE);
								adHolder.adButtonView.setBackgroundResource(R.drawable.buttonnew_dark_mode);
								adHolder.dateView.setTextColor(Color.GRAY);
								adHolder.adLabelView.setTextColor(Color.LTGRAY);
								adHolder.adLabelView.setBackgroundResource(R.drawable.roundshapealert_ad_dark_mode);
								adHolder.titleView.setTextColor(Color.WHITE);
								adHolder.sourceView.setTextColor(Color.LTGRAY);
								// In night mode only the attribution tint comes from the payload;
								// every other colour is fixed.
								int adBy = Color.parseColor(adsByTextColor);
								adHolder.sourceButton.setColorFilter(adBy);
								adHolder.sourceButton.setBackgroundColor(AppConfig.cardBackgroundColor);
							} else {
								if (viewMode.equals("0")) {
									// Only the exact string "#ffffff" gets the ripple drawable;
									// "#FFFFFF" is parsed as a colour and gives a plain white
									// background without the ripple.
									if (backgroundColor.equals("#ffffff")) {
										adHolder.itemView.setBackgroundResource(R.drawable.ripple);
									} else {
										int bgColor = Color.parseColor(backgroundColor);
										adHolder.itemView.setBackgroundColor(bgColor);
									}
								}
								int actionBg = Color.parseColor(actionBackgroundColor);
								int actionTxt = Color.parseColor(actionTextColor);
								adHolder.adButtonView.setTextColor(actionTxt);
								int labelText = Color.parseColor(labelTextColor);
								adHolder.dateView.setTextColor(labelText);
								int labelBg = Color.parseColor(labelBackgroundColor);
								adHolder.dateView.setBackgroundColor(labelBg);
								int labelSmallText = Color.parseColor(labelSmallTextColor);
								adHolder.adLabelView.setTextColor(labelSmallText);
								int labelSmallBg = Color.parseColor(labelSmallBackgroundColor);
								// PaintDrawable gives the small label and the action button
								// corners with a radius of 8 pixels. setBackground needs API 16,
								// so older releases get flat colours.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									PaintDrawable shape = new PaintDrawable(labelSmallBg);
									shape.setCornerRadius(8);
									adHolder.adLabelView.setBackground(shape);
									shape = new PaintDrawable(actionBg);
									shape.setCornerRadius(8);
									adHolder.adButtonView.setBackground(shape);
								} else {
									adHolder.adLabelView.setBackgroundColor(labelSmallBg);
									adHolder.adButtonView.setBackgroundColor(actionBg);
								}
								// The dark theme ignores the payload's title and text colours: the
								// title turns dark grey and the text takes the item's
								// secondaryColor.
								if (!AppConfig.isDarkTheme) {
									int titleText = Color.parseColor(titleColor);
									adHolder.titleView.setTextColor(titleText);
									int text1Text = Color.parseColor(textColor);
									adHolder.sourceView.setTextColor(text1Text);
								} else {
									adHolder.titleView.setTextColor(Color.DKGRAY);
									adHolder.sourceView.setTextColor(items.get(position).secondaryColor);
								}
								int adBy = Color.parseColor(adsByTextColor);
								adHolder.sourceButton.setColorFilter(adBy);
								int adByBg = Color.parseColor(adsByBackgroundColor);
								adHolder.sourceButton.setBackgroundColor(adByBg);
							}
						}catch(Exception e) {

						}

						// Each part of the ad is shown only when its text is non-empty. The title,
						// text and label views are hidden again when empty; other parts of a
						// recycled holder can keep visible views from an earlier ad.
						if (title.length() > 0) {
							adHolder.titleView.setText(title);
							adHolder.titleView.setVisibility(View.VISIBLE);
						} else {
							adHolder.titleView.setVisibility(View.GONE);
						}
						if (text.length() > 0) {
							adHolder.sourceView.setText(text);
							adHolder.sourceView.setVisibility(View.VISIBLE);
						} else {
							adHolder.sourceView.setVisibility(View.GONE);
						}
						if (label.length() > 0) {
							adHolder.dateView.setText(label);
							adHolder.dateView.setVisibility(View.VISIBLE);
						} else {
							adHolder.dateView.setVisibility(View.GONE);
						}
						if (adsByText.length() > 0) {
							adHolder.sourceButton.setVisibility(View.VISIBLE);
							if (adsByUrl.length() > 0) {
								if (adHolder.sourceButton != null) {
									adHolder.sourceButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (adsByUrl.length() > 0) {
												// Opens adsbyurl with a VIEW intent only when some
												// activity can handle it; otherwise the tap does
												// nothing.
												Uri urlIntent = Uri.parse(adsByUrl);
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
												if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
													v.getContext().startActivity(browserIntent);
												}
											}
										}
									});
								}
							}
						}
						// An actiontbold of "0" selects the normal typeface, and any other value,
						// including an empty string, makes the button text bold.
						if (actionText.length() > 0) {
							adHolder.adButtonView.setText(actionText);
							adHolder.adButtonView.setVisibility(View.VISIBLE);
							if (actionTextBold.equals("0")) {
								adHolder.adButtonView.setTypeface(Typeface.DEFAULT);
							} else {
								adHolder.adButtonView.setTypeface(Typeface.DEFAULT_BOLD);
							}
						}
						// Timeline mode replaces the small label with an "Ad" tag in the
						// pretty-date view; the other modes hide that view and show labelsmall
						// when it is non-empty.
						if (viewMode.equals("2")) {
							adHolder.prettyDateView.setVisibility(View.VISIBLE);
							adHolder.prettyDateView.setText("Ad");
							adHolder.adLabelView.setVisibility(View.GONE);
						} else {
							adHolder.prettyDateView.setVisibility(View.GONE);
							adHolder.prettyDateView.setText("");
							if (labelSmall.length() > 0) {
								adHolder.adLabelView.setText(labelSmall);
								adHolder.adLabelView.setVisibility(View.VISIBLE);
							}
						}
						if (imgUrl.length() > 0) {
							// Ad images are loaded with the disk cache strategy DiskCacheStrategy.DATA. Rounded
							// corners are only applied in mode "0".
							if (viewMode.equals("0")) {
								Glide.with(adHolder.context)
										.load(imgUrl)
										.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))
										.into(adHolder.image);
							} else {
								Glide.with(adHolder.context)
										.load(imgUrl)
										.apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.nophoto))
										.into(adHolder.image);
							}
							adHolder.image.setVisibility(View.VISIBLE);
						}
						if (impUrl.length() > 0) {
							// rank serves as the impression flag, with 0 meaning not yet reported.
							// The flag sits on the list's item rather than the holder, so
							// scrolling the row away and back does not report again.
							if (items.get(position).rank == 0) {
								// report the impression only once per item
								String serverUrl = impUrl + "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.packageName;
								HttpUtil.RequestTask rt = new HttpUtil.RequestTask(adHolder.context);
								rt.execute(serverUrl, AppConfig.teamCode);
								items.get(position).rank = 1;
							}
						}
						// The same opener is attached to the image, button, title, text, whole row
						// and, in card modes, the card. Each one opens clickUrl only when the
						// network is available and some activity can handle the VIEW intent.
						if (clickUrl.length() > 0) {
							adHolder.image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (AppUtils.isNetworkAvailable(v.getContext())) {
										Uri urlIntent = Uri.parse(clickUrl);
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
										if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
											v.getContext().startActivity(browserIntent);
										}
									}
								}
							});
							adHolder.adButtonView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (AppUtils.isNetworkAvailable(v.getContext())) {
										Uri urlIntent = Uri.parse(clickUrl);
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
										if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
											v.getContext().startActivity(browserIntent);
										}
									}
								}
							});
							adHolder.titleView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (AppUtils.isNetworkAvailable(v.getContext())) {
										Uri urlIntent = Uri.parse(clickUrl);
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
										if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
											v.getContext().startActivity(browserIntent);
										}
									}
								}
							});
							adHolder.sourceView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (AppUtils.isNetworkAvailable(v.getContext())) {
										Uri urlIntent = Uri.parse(clickUrl);
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
										if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
											v.getContext().startActivity(browserIntent);
										}
									}
								}
							});
							if (adHolder.itemView != null) {
								adHolder.itemView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (AppUtils.isNetworkAvailable(v.getContext())) {
											Uri urlIntent = Uri.parse(clickUrl);
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
											if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
												v.getContext().startActivity(browserIntent);
											}
										}
									}
								});
							}
							if (!viewMode.equals("0") && adHolder.cardView != null) {
								adHolder.cardView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (AppUtils.isNetworkAvailable(v.getContext())) {
											Uri urlIntent = Uri.parse(clickUrl);
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlIntent);
											if (browserIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
												v.getContext().startActivity(browserIntent);
											}
										}
									}
								});
							}
						} else {
							// Clearing these listeners keeps a recycled holder from opening the
							// previous ad's URL when this ad has no click URL.
							adHolder.image.setOnClickListener(null);
							adHolder.adButtonView.setOnClickListener(null);
							adHolder.titleView.setOnClickListener(null);
							adHolder.sourceView.setOnClickListener(null);
							adHolder.itemView.setOnClickListener(null);
							if (adHolder.cardView != null) {
								adHolder.cardView.setOnClickListener(null);
							}
						}
					}
				} catch (Exception e) {
					Log.d("jh", e.toString());
				}
				break;
			// Native banner rows need no binding, because their holder fills itself when its ad
			// loads.
			default:
				break;


		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the adapter's own list, so changes made through it need a notify call before they
	 * reach the screen.
	 */
	public List<ProductInfo> getItems() {
		return this.items;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public ProductInfo getItem(int index) {
		return this.items.get(index);
	}

	/**
	 * Owns one NativeBannerAd per holder. The constructor starts the load, and onAdLoaded inflates
	 * the banner layout into the holder's container, fills the title, social context, sponsored
	 * label, icon and call to action, and registers the title and button as click targets. A
	 * holder created with an empty placement id loads nothing and stays an empty row.
	 */
	public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
		private NativeBannerAd bannerAd;
		NativeAdLayout adContainer;
		RelativeLayout choicesContainer;

		NativeAdViewHolder(View itemView, String placementId) {
			super(itemView);
			if (!placementId.equals("")) {
				bannerAd = new NativeBannerAd(itemView.getContext(), placementId);
				bannerAd.setAdListener(new NativeAdListener() {
					@Override
					public void onMediaDownloaded(Ad ad) {
						// Native ad finished downloading all assets
						Log.e("fbnativead", "Native ad finished downloading all assets.");
					}

					@Override
					public void onError(Ad ad, AdError error) {
						// Native ad failed to load
						Log.e("fbnativead", "Native ad failed to load: " + error.getErrorMessage());
					}

					@Override
					public void onAdClicked(Ad ad) {
						// Native ad clicked
						Log.d("fbnativead", "Native ad clicked!");
					}

					@Override
					public void onLoggingImpression(Ad ad) {
						// Native ad impression
						Log.d("fbnativead", "Native ad impression logged!");
					}

					@Override
					public void onAdLoaded(Ad ad) {
						if (bannerAd == null || bannerAd != ad) {
							// Only the ad this holder requested is shown
							return;
						}
						// Unregister last ad
						bannerAd.unregisterView();

						// Add the Ad view into the ad container.
						adContainer = (NativeAdLayout) itemView.findViewById(R.id.native_banner_ad_container);
						LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
						// Inflate the Ad view.
						LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fb_native_ad_banner_layout, adContainer, false);
						if (AppConfig.nightMode) {
							adView.setBackgroundColor(AppConfig.cardBackgroundColor);
						}
						adContainer.addView(adView);

						// Add the AdOptionsView
						choicesContainer = (RelativeLayout) adView.findViewById(R.id.ad_choices_container);
						AdOptionsView adOptionsView = new AdOptionsView(itemView.getContext(), bannerAd, adContainer);
						// removeAllViews leaves only the newest AdOptionsView in the choices
						// container, placed at index 0.
						choicesContainer.removeAllViews();
						choicesContainer.addView(adOptionsView, 0);

						// Create native UI using the ad metadata.
						TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
						// The title colour follows the same priority as link rows, but the light
						// theme uses AppConfig.primaryColor instead of a per-item colour.
						if (AppConfig.nightMode) {
							nativeAdTitle.setTextColor(Color.WHITE);
						} else if (!AppConfig.isDarkTheme) {
							nativeAdTitle.setTextColor(AppConfig.primaryColor);
						} else {
							nativeAdTitle.setTextColor(Color.DKGRAY);
						}
						TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
						TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
						MediaView nativeAdIcon = (MediaView) adView.findViewById(R.id.native_icon_view);
						Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

						// Set the Text.
						nativeAdCallToAction.setText(bannerAd.getAdCallToAction());
						// INVISIBLE keeps the button's space, so the banner layout does not shift
						// when the ad has no call to action.
						nativeAdCallToAction.setVisibility(bannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
						nativeAdTitle.setText(bannerAd.getAdvertiserName());
						nativeAdSocialContext.setText(bannerAd.getAdSocialContext());
						sponsoredLabel.setText(bannerAd.getSponsoredTranslation());
						if (AppConfig.nightMode) {
							sponsoredLabel.setTextColor(Color.LTGRAY);
							nativeAdSocialContext.setTextColor(Color.LTGRAY);
							nativeAdCallToAction.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
							nativeAdCallToAction.setTextColor(Color.WHITE);
							nativeAdIcon.setBackgroundColor(AppConfig.cardBackgroundColor);
						}

						// Create a list of clickable views
						List<View> clickableViews = new ArrayList<>();
						clickableViews.add(nativeAdTitle);
						clickableViews.add(nativeAdCallToAction);

						// Register the Title and CTA button to listen for clicks.
						bannerAd.registerViewForInteraction(
								adView,
								nativeAdIcon,
								clickableViews);
						// The holder reads the shared static mode, so it follows the adapter that
						// last created or bound a row.
						if (LinkItemAdapter.viewMode.equals("0")) {
							itemView.setBackgroundResource(R.drawable.ripple);
						}
					}
				});
				// loadAd returns before the ad arrives, and the listener above receives the
				// result; a failure is only logged, so the row stays empty.
				bannerAd.loadAd();
			}
		}
	}
}
