package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatLink;

/**
 * Chat row of a shared link: its title (the address when there is none) over the address. The
 * row that holds it opens the link.
 */
public class ItemDialogLinkLayout extends LinearLayout {

	private TextView titleView;
	private TextView hrefView;

	public ItemDialogLinkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_dialog_model_link, this, true);
		titleView = (TextView) view.findViewById(R.id.msg_dialog_link_title);
		hrefView = (TextView) view.findViewById(R.id.msg_dialog_link_href);
	}

	public void setChatData(Chat chatData) {
		ChatLink link = chatData.getChatLink();
		// A null address is shown as empty text.
		String href = link.getHref() == null ? "" : link.getHref();
		String title = link.getTitle();
		// An empty title falls back to the address; if both are empty the title is blank.
		if (title == null || title.length() == 0) {
			title = href;
		}
		titleView.setText(title);
		hrefView.setText(href);
	}
}
