/*
 * Shows the capture layout without a title bar and waits for handleDecode to be called with
 * decoded text. Non-empty text is returned to the caller under EXTRA_RESULT with RESULT_OK, and
 * the screen closes. Null or empty text only shows a toast and leaves the screen open. The back
 * control finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.minonix.zxing.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.minonix.iportal.R;

/**
 * 二维码扫描界面。相机是设备，由外部的解码（handleDecode）给出扫描结果；
 * 结果以extra "result"随RESULT_OK返回
 */
public class MipcaActivityCapture extends Activity {

	public static final String EXTRA_RESULT = "result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 解码得到二维码文本
	 */
	public void handleDecode(String resultString) {
		if (resultString == null || resultString.length() == 0) {
			Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_RESULT, resultString);
		// setResult comes before finish so that the result reaches the caller's onActivityResult.
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
