package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.minonix.iportal.R;

/**
 * The main screen's bottom tab bar. It wraps the tab RadioGroup (radioGroup_footer) of the
 * layout and reports every newly checked tab, whether tapped or checked from code, to its
 * listener. The unread count is shown as a badge over the message tab's cover.
 */
public class FooterView extends LinearLayout {

	public interface FooterOnSelectedListerner {
		void onNavSelected(int itemId);
	}

	private FooterOnSelectedListerner footerOnSelectedListerner;
	private BadgeView badgeView;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs after the children are inflated, so these ids can be found here.
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A cleared group reports -1; only a checked tab counts.
				if (checkedId != -1 && footerOnSelectedListerner != null) {
					footerOnSelectedListerner.onNavSelected(checkedId);
				}
			}
		});
		ViewGroup msgCover = (ViewGroup) findViewById(R.id.msg_footer_cover);
		// The badge exists only after inflation finishes; setBadgeViewText before then finds it
		// null.
		badgeView = new BadgeView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		msgCover.addView(badgeView, lp);
	}

	/**
	 * Passing null stops tab reports.
	 */
	public void setFooterOnSelectedListerner(FooterOnSelectedListerner listener) {
		this.footerOnSelectedListerner = listener;
	}

	/**
	 * Shows the unread count on the message tab: hidden at 0, "99+" above 99.
	 */
	public void setBadgeViewText(long count) {
		// Negative counts are hidden like zero.
		if (count <= 0) {
			badgeView.hide();
		} else {
			// For example, 100 shows "99+" and 42 shows "42".
			badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
			badgeView.show();
		}
	}
}
