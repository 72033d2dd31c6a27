/*
 * Builds a vertical stack of views for one ChatMix. Inline items (styled text, links, breaks and
 * icons with embedded data) collect in a SpannableStringBuilder; any other item first flushes that
 * run into its own TextView and then adds a block view. setMixText must run first, pairing each
 * picture view with its ImageItem, and setMsgId later resolves their addresses and starts the
 * loads.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a mixed message (ChatMix): runs of styled text and links (with breaks and embedded
 * icons) as text, and pictures, lines and positions as blocks between them, inside the
 * decoration's background and border. Pictures are fetched once the message id is known
 * (setMsgId), since their server addresses carry it.
 */
public class ItemDialogMixLayout extends LinearLayout {

	/**
	 * Shared by all loads here: the same placeholder while loading and on failure, with caching in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Parallel lists: index i of each pairs one picture view with its item; addBlock fills them,
	 * setMsgId drains them and setMixText resets them.
	 */
	private List<ImageView> pendingImageViews = new ArrayList<ImageView>();
	private List<ImageItem> pendingImages = new ArrayList<ImageItem>();
	/**
	 * Extra pixels between text lines for the current message, set before any run is flushed.
	 */
	private float lineSpacing;

	public ItemDialogMixLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void setMixText(ChatMix mix) {
		// Clearing first lets one layout be rebound to another message without keeping old views,
		// queued pictures or background; a null mix leaves it empty.
		removeAllViews();
		pendingImageViews.clear();
		pendingImages.clear();
		setBackgroundDrawable(null);
		if (mix == null) {
			return;
		}
		ChatMix.Decoration decoration = mix.getDecoration();
		// Reset so that a message without decoration does not inherit the spacing of the previous
		// one; with decoration, the dp value becomes pixels for setLineSpacing.
		lineSpacing = 0;
		if (decoration != null) {
			applyDecoration(decoration);
			lineSpacing = dp(decoration.getLineSpacing());
		}

		SpannableStringBuilder text = new SpannableStringBuilder();
		for (Item item : mix.getItems()) {
			if (item instanceof TextItem) {
				TextItem textItem = (TextItem) item;
				FontItem font = textItem.getFont() == null ? new FontItem() : textItem.getFont();
				appendStyled(text, textItem.getText(), font.getFormat(), font.getSize(), font.getFontColor());
			} else if (item instanceof LinkItem) {
				final LinkItem link = (LinkItem) item;
				int start = text.length();
				// An empty link text falls back to the href; if both are empty nothing is
				// appended, and the length check skips the span.
				String linkText = link.getText() == null || link.getText().length() == 0 ? link.getHref() : link.getText();
				appendStyled(text, linkText, link.getFormat(), link.getSize(), link.getColor());
				if (link.getHref() != null && text.length() > start) {
					// Tapping opens HtmlAppActivity with the href as the "appUrl" extra.
					text.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							Intent intent = new Intent(getContext(), HtmlAppActivity.class);
							intent.putExtra("appUrl", link.getHref());
							getContext().startActivity(intent);
						}

						// Left empty so the link keeps the size, color and style from appendStyled
						// instead of the default link color and underline.
						@Override
						public void updateDrawState(android.text.TextPaint ds) {
						}
					}, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else if (item instanceof BrItem) {
				text.append("\n");
			} else if (item instanceof IconItem && ((IconItem) item).getEmbed() != null) {
				appendIcon(text, (IconItem) item);
			} else {
				// Any other item closes the current run into its own TextView and starts a new
				// builder, so text after the block lands below it; an item type that addBlock does
				// not handle still splits the text this way.
				flushText(text);
				text = new SpannableStringBuilder();
				addBlock(item);
			}
		}
		// The last run has no block after it, so it is flushed here.
		flushText(text);
	}

	/**
	 * Loads the pictures of the message set last.
	 */
	public void setMsgId(String msgId) {
		// Each picture's address is the first non-empty of thumbSrc, thumbResId, src and resId,
		// with ids resolved using msgId; if none is set, the loader gets null.
		for (int i = 0; i < pendingImageViews.size(); i++) {
			ImageItem image = pendingImages.get(i);
			String uri = null;
			if (!isEmpty(image.getThumbSrc())) {
				uri = image.getThumbSrc();
			} else if (!isEmpty(image.getThumbResId())) {
				uri = SeuUtil.analyzeThumbUrl(image.getThumbResId(), msgId);
			} else if (!isEmpty(image.getSrc())) {
				uri = image.getSrc();
			} else if (!isEmpty(image.getResId())) {
				uri = SeuUtil.analyzeFileUrl(image.getResId(), msgId);
			}
			ImageLoader.getInstance().displayImage(uri, pendingImageViews.get(i), options);
		}
		pendingImageViews.clear();
		pendingImages.clear();
	}

	private void applyDecoration(ChatMix.Decoration decoration) {
		boolean hasBg = !isEmpty(decoration.getBgColor());
		// With neither a background color nor a border, the background stays null, as setMixText
		// left it.
		if (!hasBg && !decoration.isShowBorder()) {
			return;
		}
		GradientDrawable background = new GradientDrawable();
		background.setColor(hasBg ? parseColor(decoration.getBgColor(), Color.TRANSPARENT) : Color.TRANSPARENT);
		if (decoration.isShowBorder()) {
			background.setStroke((int) dp(1), Color.parseColor("#FFCCCCCC"));
		}
		// Any corner value other than "rightAngle", null included, gives 6dp rounded corners.
		if (!"rightAngle".equals(decoration.getBorderCorner())) {
			background.setCornerRadius(dp(6));
		}
		setBackgroundDrawable(background);
	}

	private void appendStyled(SpannableStringBuilder text, String content, String format, int size, String color) {
		if (content == null || content.length() == 0) {
			return;
		}
		int start = text.length();
		text.append(content);
		int end = text.length();
		// The true flag makes the size density-independent pixels; an unparsable color falls back
		// to black.
		text.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(parseColor(color, Color.BLACK)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (format != null) {
			// Format letters are matched anywhere in the string: "bu" gives bold plus underline,
			// and "ib" gives bold italic.
			if (format.contains("b") && format.contains("i")) {
				text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (format.contains("b")) {
				text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (format.contains("i")) {
				text.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (format.contains("u")) {
				text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private void appendIcon(SpannableStringBuilder text, IconItem icon) {
		Bitmap bitmap = null;
		try {
			String embed = icon.getEmbed();
			// a data URI keeps its data after the comma
			if (embed.startsWith("data:") && embed.indexOf(',') > 0) {
				embed = embed.substring(embed.indexOf(',') + 1);
			}
			// Bad Base64 throws IllegalArgumentException, which is logged; bytes that are not an
			// image make decodeByteArray return null; either way the icon is left out.
			byte[] bytes = Base64.decode(embed, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			SeuLogUtil.error(e);
		}
		if (bitmap == null) {
			return;
		}
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// Given sizes are dp, e.g. width 20 at density 2 is 40px; 0 keeps the bitmap's own pixel
		// size.
		int width = icon.getWidth() > 0 ? (int) dp(icon.getWidth()) : bitmap.getWidth();
		int height = icon.getHeight() > 0 ? (int) dp(icon.getHeight()) : bitmap.getHeight();
		drawable.setBounds(0, 0, width, height);
		int start = text.length();
		// The object replacement character is the single placeholder that the ImageSpan draws
		// over.
		text.append("\uFFFC");
		text.setSpan(new ImageSpan(drawable), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void flushText(SpannableStringBuilder text) {
		// A break right before a block is given by the block itself.
		while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.delete(text.length() - 1, text.length());
		}
		// Example: "abc\n\n" becomes "abc", and a run made only of breaks adds no view.
		if (text.length() == 0) {
			return;
		}
		TextView textView = new TextView(getContext());
		textView.setText(text);
		textView.setLineSpacing(lineSpacing, 1f);
		// Only linked text gets LinkMovementMethod, which makes the TextView take touches, so
		// forwardLongClick passes its long presses on.
		if (text.getSpans(0, text.length(), ClickableSpan.class).length > 0) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setOnLongClickListener(forwardLongClick);
		}
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void addBlock(Item item) {
		if (item instanceof ImageItem) {
			ImageItem image = (ImageItem) item;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			// Picture width is capped at 200dp converted to pixels; the item's own sizes are used
			// as pixels.
			int maxWidth = (int) dp(200);
			int width = image.getThumbWidth() > 0 ? image.getThumbWidth() : image.getSrcWidth();
			int height = image.getThumbWidth() > 0 ? image.getThumbHeight() : image.getSrcHeight();
			LayoutParams lp;
			if (width > 0 && height > 0) {
				int w = Math.min(width, maxWidth);
				// Height keeps the aspect ratio: 800x600 with a 400px cap gives 400x300.
				lp = new LayoutParams(w, height * w / width);
			} else {
				lp = new LayoutParams(maxWidth, (int) dp(150));
			}
			lp.topMargin = (int) dp(4);
			lp.bottomMargin = (int) dp(4);
			addView(imageView, lp);
			// Queued rather than loaded, since resource ids need the message id from setMsgId.
			pendingImageViews.add(imageView);
			pendingImages.add(image);
		} else if (item instanceof IconItem) {
			IconItem icon = (IconItem) item;
			ImageView iconView = new ImageView(getContext());
			int w = icon.getWidth() > 0 ? (int) dp(icon.getWidth()) : (int) dp(24);
			int h = icon.getHeight() > 0 ? (int) dp(icon.getHeight()) : (int) dp(24);
			addView(iconView, new LayoutParams(w, h));
			// Block icons load right away from src, without the message id; an empty src passes
			// null.
			String uri = !isEmpty(icon.getSrc()) ? icon.getSrc() : null;
			ImageLoader.getInstance().displayImage(uri, iconView, options);
		} else if (item instanceof LineItem) {
			View line = new View(getContext());
			line.setBackgroundColor(Color.parseColor("#FFDDDDDD"));
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) dp(0.5f)));
			lp.topMargin = (int) dp(6);
			lp.bottomMargin = (int) dp(6);
			addView(line, lp);
		} else if (item instanceof LocationItem) {
			LocationItem location = (LocationItem) item;
			TextView locationView = new TextView(getContext());
			String address = isEmpty(location.getAddress()) ? "" : location.getAddress();
			locationView.setText("[位置] " + address);
			locationView.setTextColor(Color.parseColor("#FF1E6FD9"));
			addView(locationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Climbs from this layout's parent, not from the pressed view, to the first long-clickable
	 * ancestor and returns its performLongClick result, or false when there is none.
	 */
	private View.OnLongClickListener forwardLongClick = new View.OnLongClickListener() {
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
	};

	private float dp(float value) {
		// Converts dp to pixels with the display density, e.g. dp(200) at density 3 is 600.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static int parseColor(String color, int def) {
		// Catching RuntimeException covers both an unknown color string and a null one.
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return def;
		}
	}
}
