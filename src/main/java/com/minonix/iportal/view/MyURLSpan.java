package com.minonix.iportal.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.util.ToastUtil;

/**
 * A link in a chat text. Web links open in the app's own web screen, other links (phone, mail)
 * go to the system. When the message carries its own link (hasLink), the tap is left to the
 * message row, which opens that link.
 */
public class MyURLSpan extends ClickableSpan {

	private Context context;
	private String url;
	private boolean hasLink;

	public MyURLSpan(Context context, String url, boolean hasLink) {
		this.context = context;
		this.url = url;
		this.hasLink = hasLink;
	}

	@Override
	public void onClick(View widget) {
		// With hasLink the span does nothing, and the tap is left to the message row.
		if (hasLink) {
			return;
		}
		// Only http and https links go to the in-app web screen, which also uses the URL as its
		// title. The prefix check is case-sensitive.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			Intent intent = new Intent(context, HtmlAppActivity.class);
			intent.putExtra("appUrl", url);
			intent.putExtra("appName", url);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// No installed app may handle the scheme. The user then gets a toast instead of a
			// crash.
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ToastUtil.show("无法打开链接");
			}
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.parseColor("#1E88E5"));
		ds.setUnderlineText(true);
	}
}
