package com.minonix.iportal.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link movement for chat bubbles: a short tap on a link opens it; a long press is left to the
 * bubble's long-press menu instead of also opening the link, and taps outside links fall through
 * to the bubble.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
	private static LinkMovementClickMethod instance;
	private long downTime;

	/**
	 * Created lazily without locking. The downTime it holds is shared by every widget using this
	 * instance.
	 */
	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new LinkMovementClickMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			// Touch point in layout coordinates (padding removed, scroll added), so the offset
			// matches the text under the finger.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_DOWN) {
					downTime = System.currentTimeMillis();
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				} else {
					// A press held for the long-press timeout or longer releases without opening
					// the link.
					if (System.currentTimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
						link[0].onClick(widget);
					}
					Selection.removeSelection(buffer);
				}
				return true;
			}
			Selection.removeSelection(buffer);
			// Returning false outside links lets the bubble itself take the tap.
			return false;
		}
		// Moves and cancels go to LinkMovementMethod unchanged.
		return super.onTouchEvent(widget, buffer, event);
	}
}
