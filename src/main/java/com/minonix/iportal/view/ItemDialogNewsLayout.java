package com.minonix.iportal.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Chat row of news (contentType 16): the first item large with its picture and summary, the
 * others as title lines with a small picture. A tap on an item opens its page; a long press goes
 * to the message row. inBubble tells whether the row sits in a chat bubble (the bubble then
 * gives the frame) or stands alone, framed as a card.
 */
public class ItemDialogNewsLayout extends LinearLayout {

	private LinearLayout itemsLayout;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public ItemDialogNewsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_dialog_model_news, this, true);
		itemsLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_news_items);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news)
				.showImageForEmptyUri(R.drawable.imgload_news)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void setChatData(Chat chatData, boolean inBubble) {
		// Resource 0 removes the card background inside a bubble.
		itemsLayout.setBackgroundResource(inBubble ? 0 : R.drawable.views_news_card);
		// The row may be bound again, so earlier items are cleared before adding new ones.
		itemsLayout.removeAllViews();
		ChatNews news = chatData.getChatNews();
		List<ChatNews.NewsItem> items = news.getItems();
		for (int i = 0; i < items.size(); i++) {
			final ChatNews.NewsItem item = items.get(i);
			View itemView = layoutInflater.inflate(i == 0 ? R.layout.item_dialog_model_news_first
					: R.layout.item_dialog_model_news_item, itemsLayout, false);
			((TextView) itemView.findViewById(R.id.msg_dialog_news_title)).setText(item.getTitle());
			TextView summaryView = (TextView) itemView.findViewById(R.id.msg_dialog_news_summary);
			// Only the first-item layout has a summary; for the others this lookup is null.
			if (summaryView != null) {
				summaryView.setText(item.getSummary());
				// An empty summary is hidden instead of leaving a blank line.
				summaryView.setVisibility(item.getSummary() == null || item.getSummary().length() == 0
						? View.GONE : View.VISIBLE);
			}
			ImageView iconView = (ImageView) itemView.findViewById(R.id.msg_dialog_news_icon);
			// Null or failed image URLs show the news placeholder from the options.
			ImageLoader.getInstance().displayImage(item.getIconUrl(), iconView, options);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item without a link does nothing on tap.
					if (item.getHref() != null && item.getHref().length() > 0) {
						Intent intent = new Intent(getContext(), HtmlAppActivity.class);
						intent.putExtra("appUrl", item.getHref());
						intent.putExtra("appName", item.getTitle());
						getContext().startActivity(intent);
					}
				}
			});
			// The item's click listener claims the long press, so it is passed upward by hand.
			itemView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The message menu hangs on an enclosing view of the row.
					ViewParent parent = getParent();
					while (parent instanceof View) {
						View p = (View) parent;
						if (p.isLongClickable()) {
							return p.performLongClick();
						}
						parent = p.getParent();
					}
					return false;
				}
			});
			itemsLayout.addView(itemView);
		}
	}
}
