/*
 * Serves user details to the page. "showUserDetail" opens a contact detail screen for a numeric
 * user id. "getUserIcon" returns the current user's avatar as a data URI through the callback.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.Map;

public class OpenUserInfoCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		if ("showUserDetail".equals(action)) {
			Intent intent = new Intent(webView.getContext(),
					ContactSomeOneDetailActivity.class);
			String userId = params.get("userId");
			String userName = params.get("userName");
			// userId must be decimal text; Long.parseLong throws on null or anything else, and
			// JsInterface.exec turns that exception into an ERROR result.
			intent.putExtra("user", Long.parseLong(userId));
			intent.putExtra("userName", userName);
			intent.putExtra("fromType", "");
			intent.putExtra("fromActivity", "");
			JSUtil.startActivity(webView.getContext(), intent);
		} else if ("getUserIcon".equals(action)) {
			if (callback != null) {
				JSONObject object = new JSONObject();
				String code = "";
				User currentUser = SeuMobileUtil.getCurrentUser();
				// With no current user, the page receives an empty code.
				if (currentUser == null) {
					BitmapFactory
							.decodeResource(
									webView.getContext().getResources(),
									R.drawable.nologon_my)
							.copy(Bitmap.Config.ARGB_8888, true);
					code = "";
				} else {
					// Users with a photo get it fetched from the header URL by their id and
					// encoded as JPEG data. Otherwise a bundled drawable is sent as PNG data, with
					// a separate drawable chosen when sex is "2".
					if(currentUser.isHasPhoto()){
						Bitmap bitmap = ImageUtil.UrlToBitmap(Urls.ShowNormalHeader_Url+"?userId="+currentUser.getId());
						code = "data:image/jpeg;base64,"+ImageUtil.imgToBase64(bitmap);
					}else{
						if(currentUser.getSex()!=null&&currentUser.getSex().equals("2")){
							Bitmap bitmap = BitmapFactory
									.decodeResource(webView.getContext().getResources(), R.drawable.is_activated_photo_f)
									.copy(Bitmap.Config.ARGB_8888, true);
							code = "data:image/png;base64,"+ImageUtil.imgToBase64(bitmap);
						}else{
							Bitmap bitmap = BitmapFactory
									.decodeResource(webView.getContext().getResources(), R.drawable.is_activated_photo)
									.copy(Bitmap.Config.ARGB_8888, true);
							code = "data:image/png;base64,"+ImageUtil.imgToBase64(bitmap);
							
						}
					}
				}
				// Example data: {"code":"data:image/png;base64,..."}, sent with SUCCESS and an
				// empty desc.
				object.put("code", code);
				Result result = new Result(Result.SUCCESS, "", object);
				callback.sendResult(result);
			}
		}
		return null;
	}
}
