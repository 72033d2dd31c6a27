/*
 * Parses the message content as JSON into a LocationItem on each bind and fills two text views.
 * Content that fails to parse, or parses to null, shows a fixed placeholder address and empty
 * coordinates.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.util.SeuLogUtil;

/**
 * Chat row of a shared position (contentType 13, content the JSON of a LocationItem: x
 * longitude, y latitude, address, scale): the address over the coordinates. The row that holds
 * it opens the map.
 */
public class ItemDialogPositionLayout extends LinearLayout {

	private TextView addressView;
	private TextView coordinateView;

	public ItemDialogPositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_dialog_model_position, this, true);
		addressView = (TextView) view.findViewById(R.id.msg_dialog_position_address);
		coordinateView = (TextView) view.findViewById(R.id.msg_dialog_position_coordinate);
	}

	public void setChatData(Chat chatData) {
		LocationItem location = null;
		try {
			// Parse errors are logged, not thrown, so a bad message still renders as a row.
			location = JSON.parseObject(chatData.getContent(), LocationItem.class);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		if (location == null) {
			addressView.setText("位置");
			coordinateView.setText("");
			return;
		}
		String address = location.getAddress();
		// A missing or empty address falls back to the same placeholder as a failed parse.
		addressView.setText(address == null || address.length() == 0 ? "位置" : address);
		// Latitude (y) comes first, then longitude (x), each to five decimals; e.g. y 31.2 and x
		// 121.5 show as "31.20000, 121.50000".
		coordinateView.setText(String.format("%.5f, %.5f", location.getY(), location.getX()));
	}
}
