/*
 * Feeds a news column list whose data mixes two kinds of entries, told apart only by runtime type:
 * a String becomes the picture strip row, and anything else is cast to Article. Article rows bind
 * a title and the first icon through a view holder. The strip row parses its JSON into a ViewPager
 * of images, with a caption and page index that follow swipes. A tap opens
 * ArticleDetailNoExtraActivity with extras taken from the tapped picture and this adapter's
 * siteId.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Rows of a news column. An entry that is a String is the column's top pictures (the JSON array
 * of the "pics" reply: objects with id, title, iconUrl, articleUrl and optional commentState and
 * isNeedConfirm), shown as a swipeable strip; every Article entry is one article row.
 */
public class IndexNewsAdapter extends BaseAdapter {

	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1 for the ListView recycler.
	 */
	private static final int TYPE_TOP = 0;
	private static final int TYPE_ARTICLE = 1;

	private SherlockFragmentActivity activity;
	private List<Object> data;
	private DisplayImageOptions options;
	private long siteId;
	private LayoutInflater inflater;

	public IndexNewsAdapter(SherlockFragmentActivity activity, List<Object> data,
			DisplayImageOptions options, long siteId, long columnId) {
		this.activity = activity;
		this.data = data;
		this.options = options;
		this.siteId = siteId;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types give the ListView separate recycle pools, so a strip row's view is never
		// handed to an article row and cast to the wrong holder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position) instanceof String ? TYPE_TOP : TYPE_ARTICLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The strip row has its own layout and holder, so it returns before the article holder
		// logic.
		if (getItemViewType(position) == TYPE_TOP) {
			return getTopView((String) data.get(position), convertView, parent);
		}
		ArticleHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_index_news, parent, false);
			holder = new ArticleHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.index_news_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.index_news_title);
			convertView.setTag(holder);
		} else {
			holder = (ArticleHolder) convertView.getTag();
		}
		Article article = (Article) data.get(position);
		holder.titleView.setText(article.getTitle());
		// An empty result hides the icon view; without this, a recycled row could still show the
		// previous article's image.
		String icon = firstIcon(article);
		if (icon.length() > 0) {
			holder.iconView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(icon, holder.iconView, options);
		} else {
			holder.iconView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The parsed list is only filled for articles fresh from the server; rows read back from the
	 * database carry just the iconUrls text.
	 */
	private String firstIcon(Article article) {
		List<String> icons = article.getIconUrlList();
		if (icons.size() > 0) {
			return icons.get(0);
		}
		// The fallback parses the stored JSON text. Example: ["u1","u2"] gives "u1". Null, empty
		// text, an empty array or malformed text gives "", which hides the icon.
		String iconUrls = article.getIconUrls();
		if (iconUrls != null && iconUrls.length() > 0) {
			try {
				JSONArray array = new JSONArray(iconUrls);
				if (array.length() > 0) {
					return array.getString(0);
				}
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		}
		return "";
	}

	private View getTopView(String topJson, View convertView, ViewGroup parent) {
		final TopHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_index_news_top, parent, false);
			holder = new TopHolder();
			holder.pager = (ViewPager) convertView.findViewById(R.id.index_news_top_pager);
			holder.titleView = (TextView) convertView.findViewById(R.id.index_news_top_title);
			holder.indexView = (TextView) convertView.findViewById(R.id.index_news_top_index);
			convertView.setTag(holder);
		} else {
			holder = (TopHolder) convertView.getTag();
		}
		// The holder remembers the JSON it was built from, so rebinding the same strip while
		// scrolling keeps the pager and its current page. Only different content, compared with
		// equals, rebuilds the adapter and resets the caption to the first picture.
		if (!topJson.equals(holder.json)) {
			holder.json = topJson;
			try {
				holder.pics = new JSONArray(topJson);
			} catch (JSONException e) {
				SeuLogUtil.error(e);
				// Bad JSON yields an empty strip with a blank caption and index instead of an
				// error.
				holder.pics = new JSONArray();
			}
			holder.pager.setAdapter(new TopPagerAdapter(holder.pics));
			// The listener captures this holder, so the caption follows swipes in the row that
			// owns this pager.
			holder.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					showTopTitle(holder, position);
				}
			});
			showTopTitle(holder, 0);
		}
		return convertView;
	}

	/**
	 * Shows the caption of the page at position with a 1-based index. Example: the second of five
	 * pictures shows "2/5". With no pictures, both texts are cleared.
	 */
	private void showTopTitle(TopHolder holder, int position) {
		int count = holder.pics.length();
		if (count == 0) {
			holder.titleView.setText("");
			holder.indexView.setText("");
			return;
		}
		holder.titleView.setText(holder.pics.optJSONObject(position).optString("title"));
		holder.indexView.setText((position + 1) + "/" + count);
	}

	/**
	 * Maps the picture's fields onto the extras that ArticleDetailNoExtraActivity reads.
	 * isNeedConfirm is passed as commentNeedConfirm, and a missing commentState becomes 0, which
	 * hides the comments there.
	 */
	private void openTopArticle(JSONObject pic) {
		Intent i = new Intent(activity, ArticleDetailNoExtraActivity.class);
		i.putExtra("articleId", pic.optLong("id"));
		i.putExtra("siteId", siteId);
		i.putExtra("articleUrl", pic.optString("articleUrl"));
		i.putExtra("articleTitle", pic.optString("title"));
		i.putExtra("commentNeedConfirm", pic.optInt("isNeedConfirm", 0));
		i.putExtra("commentState", pic.optInt("commentState", 0));
		activity.startActivity(i);
	}

	private class TopPagerAdapter extends PagerAdapter {

		private JSONArray pics;

		TopPagerAdapter(JSONArray pics) {
			this.pics = pics;
		}

		@Override
		public int getCount() {
			return pics.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final JSONObject pic = pics.optJSONObject(position);
			// A fresh ImageView is made for each page and not recycled; destroyItem removes it
			// when the pager drops the page.
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(pic.optString("iconUrl"), imageView, options);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pic is captured per page, so each image opens its own article.
					openTopArticle(pic);
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	static class ArticleHolder {
		ImageView iconView;
		TextView titleView;
	}

	/**
	 * json and pics hold the strip's current content; showTopTitle reads pics for the captions.
	 */
	static class TopHolder {
		ViewPager pager;
		TextView titleView;
		TextView indexView;
		String json;
		JSONArray pics;
	}
}
