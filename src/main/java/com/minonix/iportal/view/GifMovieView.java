/*
 * Plays a GIF by decoding it once into a Movie and redrawing it. onDraw picks the frame from
 * elapsed uptime, scales it down to fit, centres it and schedules the next frame while the view is
 * shown. The movie field selects the path: null sends every callback to ImageView, so setting any
 * other image clears it, and setMovieResource sets it only for a decoded movie with non-zero size.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image view that plays a GIF resource (the loading and no-data animations) through
 * android.graphics.Movie. A resource that does not decode as a movie is shown as a still image,
 * and so is any drawable set directly.
 */
public class GifMovieView extends ImageView {

	private Movie movie;
	/**
	 * Uptime of the first drawn frame; 0 means playback has not begun, so each new movie restarts
	 * from its first frame.
	 */
	private long movieStart;
	/**
	 * Set by both visibility callbacks; while false, onDraw stops requesting frames, and becoming
	 * visible restarts the loop through invalidate.
	 */
	private boolean visible = true;

	public GifMovieView(Context context) {
		super(context);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie frames are drawn straight onto the canvas, which a hardware layer does not support.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int movieResId) {
		Movie decoded = null;
		InputStream is = getResources().openRawResource(movieResId);
		try {
			decoded = Movie.decodeStream(is);
		} catch (RuntimeException | LinkageError e) {
			// no GIF decoder on this platform: the first frame is shown as a still image
			decoded = null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (decoded != null && decoded.width() > 0 && decoded.height() > 0) {
			movie = decoded;
			movieStart = 0;
			// Calls super to drop the old drawable without going through the override, which would
			// clear the movie just set.
			super.setImageDrawable(null);
			requestLayout();
			invalidate();
		} else {
			movie = null;
			// Also calls super, so a resource that did not decode shows as an ordinary image with
			// the movie already cleared.
			super.setImageResource(movieResId);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		movie = null;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		movie = null;
		super.setImageResource(resId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// resolveSize keeps the GIF's natural size plus padding unless the measure spec fixes or
		// caps it.
		int width = resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		// Elapsed time wraps by the duration so the animation loops; e.g. duration 1000 and 2350
		// ms elapsed gives frame time 350. A duration of 0 always shows time 0.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Capped at 1, so the GIF shrinks to fit but never grows; e.g. 100x50 free space for a
		// 200x100 movie gives 0.5 and draws it at 100x50.
		float scale = Math.min(1f, Math.min((float) availableWidth / movie.width(),
				(float) availableHeight / movie.height()));
		// A view with no room left inside its padding gives a scale of 0 or less, and nothing is
		// drawn.
		if (scale <= 0) {
			return;
		}
		// Adding half the leftover space on each axis centres the scaled frame.
		float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
		float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;
		canvas.save();
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		// Re-posting from onDraw is what drives the animation; a single-frame movie or a hidden
		// view draws once and stops.
		if (visible && duration > 0) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == View.VISIBLE;
		if (visible) {
			invalidate();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = visibility == View.VISIBLE;
		if (visible) {
			invalidate();
		}
	}
}
