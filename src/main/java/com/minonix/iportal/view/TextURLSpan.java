package com.minonix.iportal.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.util.OnUrlClickListener;

/**
 * Covers a whole message text so that a tap on it reaches the listener; the text keeps its
 * look.
 */
public class TextURLSpan extends ClickableSpan {

	private OnUrlClickListener listener;

	public TextURLSpan(CharSequence text, Context context, OnUrlClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		// Without a listener a tap does nothing.
		if (listener != null) {
			listener.onClickUrl();
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the underline is turned off. The colour is left alone, so the text keeps its look.
		ds.setUnderlineText(false);
	}
}
