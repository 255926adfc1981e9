/*
 * Feeds the result list with cards, choosing one of three row layouts for each card and binding it
 * through a matching view holder. getItemViewType picks the layout from the card, and getView
 * inflates or reuses a row of that layout and calls the holder's fillView. deletePattern slides a
 * row off to the right; when the animation ends it removes that card from the list and refreshes.
 * The basic and permission holders copy text, icon glyph, colour and background from the card,
 * while the ad holder hands its views to LionAdUtils.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.netmaster.beans.ResultCard;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

/**
 * Result-screen cards with three layouts: 0 basic, 1 ad card filled through LionAdUtils (a card
 * with lionAd), 2 permission card (ResultCard.type 6).
 */
public class SaveResultCardAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list, which deletePattern changes in place.
	 */
	private List<ResultCard> cards;

	public SaveResultCardAdapter(Context ctx, List<ResultCard> list) {
		context = ctx;
		cards = list;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires getItemViewType to return a value from 0 up to this count minus one.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The card's type names its feature; the usage-access card (6) takes the permission layout.
		ResultCard card = cards.get(position);
		// lionAd is checked first, so a card with an ad takes layout 1 even when its type is 6.
		// For example, null lionAd with type 6 gives 2, and null lionAd with type 3 gives 0.
		return card.lionAd != null ? 1 : card.type == 6 ? 2 : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return cards.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View contentView, ViewGroup parent) {
		BasicCardViewHolder holder = null;
		FunctionCardViewHolder functionHolder = null;
		PermissionCardViewHolder permisCardViewHolder = null;

		// ListView only passes back a recycled view inflated for the same view type, so the tag
		// casts in the second switch match the holder class.
		int type = getItemViewType(arg0);
		if (contentView == null) {
			switch (type) {
				case 0:
					contentView = LayoutInflater.from(context).inflate(R.layout.item_save_result_card, null);
					holder = new BasicCardViewHolder(contentView);
					contentView.setTag(holder);
					break;
				case 1:
					contentView = LayoutInflater.from(context).inflate(R.layout.item_save_result_card_func, null);
					functionHolder = new FunctionCardViewHolder(contentView);
					contentView.setTag(functionHolder);
					break;
				case 2:
					contentView = LayoutInflater.from(context).inflate(R.layout.item_save_result_card_permissions, null);
					permisCardViewHolder = new PermissionCardViewHolder(contentView);
					contentView.setTag(permisCardViewHolder);
					break;

				default:
					break;
			}
		} else {
			switch (type) {
				case 0:
					holder = (BasicCardViewHolder) contentView.getTag();
					break;
				case 1:
					functionHolder = (FunctionCardViewHolder) contentView.getTag();
					break;
				case 2:
					permisCardViewHolder = (PermissionCardViewHolder) contentView.getTag();
					break;

				default:
					break;
			}

		}

		// getItemViewType returns only 0, 1 or 2, so the holder used in the matching case has been
		// set above.
		switch (type) {
			case 0:
				holder.fillView(cards.get(arg0));
				break;
			case 1:
				functionHolder.fillView(cards.get(arg0));
				break;
			case 2:
				permisCardViewHolder.fillView(cards.get(arg0));
				break;

			default:
				break;
		}


		return contentView;
	}

	/**
	 * position must still be the card's index in the list when the animation ends.
	 */
	public void deletePattern(View view, final int position) {
		if (view != null) {
			// Uses the measured width; a view that has not been measured gives 0, so it does not
			// visibly slide.
			int width = view.getMeasuredWidth();
			float x = view.getX();
			float y = view.getY() * position;
			// TranslateAnimation values are pixel offsets from the view's layout position; here
			// the view moves horizontally from x to x plus its width, with no vertical movement.
			TranslateAnimation translateAnimation = new TranslateAnimation(x, width + x, 0,
					0);

			translateAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removes by index 500 ms after the start; if the list has shifted in the
					// meantime, a different card is removed.
					cards.remove(position);
					// Rebinds the list so the remaining cards close the gap.
					notifyDataSetChanged();
				}
			});
			translateAnimation.setDuration(500);
			view.startAnimation(translateAnimation);

		}
	}

	public class BasicCardViewHolder {
		TextView title;
		TextView content;
		TextView action;
		/**
		 * FontIconView draws the card's icon as a text glyph, so its size and colour are set as
		 * for text.
		 */
		FontIconView icon;
		View leftLayout;

		public BasicCardViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.tv_title);
			content = (TextView) view.findViewById(R.id.tv_content);
			action = (TextView) view.findViewById(R.id.btn_action);
			icon = (FontIconView) view.findViewById(R.id.card_icon);
			leftLayout = view.findViewById(R.id.layout_left);
		}

		public void fillView(ResultCard card) {
			title.setText(card.title);
			content.setText(card.description);
			action.setText(card.actionText);
			icon.setText(card.icon);
			// An iconSize of 0 means the card sets no size, and the icon keeps the text size it
			// already has.
			if (card.iconSize != 0) {
				icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, card.iconSize);
			}
			icon.setTextColor(card.color);
			// setBackgroundDrawable is the older, deprecated name for setBackground.
			leftLayout.setBackgroundDrawable(card.backgroundDrawable);
		}
	}

	public class FunctionCardViewHolder {
		View root;
		TextView title;
		TextView content;
		TextView action;
		ImageView icon;
		View leftLayout;

		public FunctionCardViewHolder(View view) {
			root = view;
			title = (TextView) view.findViewById(R.id.tv_title);
			content = (TextView) view.findViewById(R.id.tv_content);
			icon = (ImageView) view.findViewById(R.id.card_icon);
			action = (TextView) view.findViewById(R.id.btn_action);
			leftLayout = view.findViewById(R.id.layout_left);
		}

		public void fillView(ResultCard card) {
			// A type 1 card must carry a non-null lionAd; its packageName picks the left background.
			AdItem lionAd = card.lionAd;
			// LionAdUtils fills the icon, title, content and action views from the ad; lionAd must
			// be non-null, since its packageName is read next.
			LionAdUtils.inflateLionAdNoClick(root, lionAd, icon, title, content, action);
			leftLayout.setBackgroundResource(LionAdUtils.getLionAdsBg(lionAd.packageName));
		}
	}

	public class PermissionCardViewHolder {
		View contentView;
		TextView title;
		TextView content;
		TextView action;
		FontIconView icon;

		public PermissionCardViewHolder(View view) {
			contentView = view.findViewById(R.id.content_view);
			title = (TextView) view.findViewById(R.id.tv_title);
			content = (TextView) view.findViewById(R.id.tv_content);
			icon = (FontIconView) view.findViewById(R.id.card_icon);
			action = (TextView) view.findViewById(R.id.btn_action);
		}

		public void fillView(ResultCard card) {
			title.setText(card.title);
			content.setText(card.description);
			action.setText(card.actionText);
			icon.setText(card.icon);
			icon.setTextColor(card.color);
			// The background goes on the content_view child rather than on the row root.
			contentView.setBackgroundDrawable(card.permissionDrawable);
		}
	}


}
