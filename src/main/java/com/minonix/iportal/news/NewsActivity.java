/*
 * Standalone news screen: on creation it shows the news layout and puts a fresh NewsFragment into
 * the news_content container, replacing any fragment already there.
 */
package com.minonix.iportal.news;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * 独立的新闻页面：承载NewsFragment，extra "tempRss"由NewsFragment读取
 */
public class NewsActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		getSupportFragmentManager().beginTransaction().replace(R.id.news_content, NewsFragment.newInstance())
				.commitAllowingStateLoss();
	}
}
