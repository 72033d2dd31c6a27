/*
 * Draws 27 index entries, A to Z and then #, in rows of equal height, and turns touches into the
 * entry under the finger. The touch handler keeps the touched index in choose, and onDraw reads it
 * to colour and bold that entry, so each change is followed by invalidate. The listener fires only
 * when the finger reaches a different entry. Lifting or cancelling clears the choice and the
 * dimmed background.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index bar beside the contact list: touching or sliding over a letter reports it.
 */
public class MyAzView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index into LETTERS of the highlighted entry, or -1 when nothing is touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public MyAzView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// There is nothing to draw before the view has been laid out.
		if (height == 0) {
			return;
		}
		float singleHeight = (float) height / LETTERS.length;
		// Text takes 80% of a row, capped at 12sp; a 540px view gives 20px rows and at most 16px
		// text.
		float textSize = Math.min(singleHeight * 0.8f, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
			if (i == choose) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			}
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// Subtracting half of descent plus ascent centres the glyphs on the middle of row i
			// instead of sitting their baseline there.
			float y = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Maps y to a row: with a height of 540px, y = 110 gives 110 / 540 * 27 = 5.5, cast to 5,
		// which is F. Results outside 0..26 are skipped below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			break;
		default:
			setBackgroundColor(Color.parseColor("#33000000"));
			// Reports only on a change of entry, so sliding within one row does not repeat the
			// callback.
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			break;
		}
		// Consuming every event keeps the whole gesture, including the final up, coming to this
		// view.
		return true;
	}
}
