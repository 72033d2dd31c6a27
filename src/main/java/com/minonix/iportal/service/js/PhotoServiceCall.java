/*
 * Serves the takePhoto and pickPhoto script actions for a web page. Once the window passes the
 * photo permission check, it launches the camera or the gallery picker, turns the returned image
 * into a JPEG data URI and passes it back. call returns null on every path, and results and errors
 * reach the page only through callback.sendResult.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;

/**
 * 拍照(takePhoto)或从相册选取(pickPhoto)图片，返回{"code":"data:image/jpeg;base64,..."}
 */
public class PhotoServiceCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
		final Context context = webView.getContext();
		// A window without the photo permission gets an error naming the action and the
		// permission, and no activity is started.
		if (!JSCheckPermission.getInstance().hasPermission(context, JSCheckPermission.PermTake_Photo,
				((SeuWebView) webView).getCurWindowId())) {
			String message = MessageFormat.format(context.getResources().getString(R.string.permJsCheck), "拍照",
					JSCheckPermission.PermTake_Photo);
			callback.sendResult(new Result(Result.ERROR, message, null));
			return null;
		}
		Intent intent;
		if ("takePhoto".equals(action)) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else if ("pickPhoto".equals(action)) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			// Any other action ends here without starting anything and without calling back.
			return null;
		}
		JSUtil.startActivityForResult(context, intent, new JSUtil.ResultListener() {
			@Override
			public void onResult(boolean started, int resultCode, Intent data) {
				// If the intent could not be started, the page gets the no-camera-or-gallery
				// error. A result other than RESULT_OK, or missing data, is reported as cancelled.
				if (!started) {
					callback.sendResult(new Result(Result.ERROR, "没有可用的相机或相册", null));
				} else if (resultCode != Activity.RESULT_OK || data == null) {
					callback.sendResult(new Result(Result.ERROR, "已取消", null));
				} else {
					Bitmap bitmap = getBitmap(context, data);
					if (bitmap == null) {
						callback.sendResult(new Result(Result.ERROR, "获取图片失败", null));
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The image is saved as JPEG at quality 80. NO_WRAP keeps the Base64 on
						// one line, so the data URI stays a single unbroken string.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						JSONObject object = new JSONObject();
						object.put("code", "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
						callback.sendResult(new Result(Result.SUCCESS, "", object));
					}
				}
			}
		});
		return null;
	}

	// 相机返回缩略图(extra "data")，相册返回图片的Uri
	private Bitmap getBitmap(Context context, Intent data) {
		// The camera returns a small bitmap in the "data" extra, so that is checked first. Only
		// without it is the returned Uri opened and decoded, and a failure there is logged and
		// gives null.
		if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
			return (Bitmap) data.getExtras().get("data");
		}
		if (data.getData() == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		}
	}
}
