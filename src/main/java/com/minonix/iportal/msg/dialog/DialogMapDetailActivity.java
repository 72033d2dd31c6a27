/*
 * Shows the address and coordinates of one shared location chat. The chat is looked up by the
 * chatId extra, its content is parsed as JSON into a LocationItem, and the two text views are
 * filled from it. A failed lookup or parse, or a missing chat, falls back to a fixed "unavailable"
 * text.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.util.SeuLogUtil;

/**
 * The position a location chat (contentType 13) shares: its address and coordinates.
 * Extra chatId.
 */
public class DialogMapDetailActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_map_detail);
		DialogPersonActivity.initActionBar(this, "位置");
		TextView addressView = (TextView) findViewById(R.id.map_detail_address);
		TextView coordsView = (TextView) findViewById(R.id.map_detail_coords);

		LocationItem location = null;
		try {
			Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(getIntent().getStringExtra("chatId"));
			if (chat != null) {
				location = JSON.parseObject(chat.getContent(), LocationItem.class);
			}
		} catch (Exception e) {
			// A parse or database error is only logged; location stays null and the fallback below
			// runs.
			SeuLogUtil.error(e);
		}
		// On the fallback the coordinates view keeps whatever the layout gives it.
		if (location == null) {
			addressView.setText("位置信息不可用");
			return;
		}
		addressView.setText(location.getAddress());
		// Latitude comes from getY and longitude from getX, each printed with five decimals; for
		// example a y of 31.3 prints as 31.30000.
		coordsView.setText(String.format("纬度 %.5f，经度 %.5f", location.getY(), location.getX()));
	}
}
