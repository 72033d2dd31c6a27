/*
 * Shows a custom-layout confirm or alert dialog sized to 80% of the screen width and reports the
 * user's choice through an AlertDialogConfirmListener. The confirm and alert methods both funnel
 * into dialog(). It reads up to four strings from msg in the order content, title, confirm text
 * and cancel text, and missing entries fall back to built-in defaults. Alert mode hides the cancel
 * button and divider and cannot be dismissed with back; confirm mode is cancelable unless told
 * otherwise.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.minonix.iportal.R;

@SuppressLint("InflateParams")
public class AlertDialogUtil {

	/**
	 * 显示对话框
	 * @param msg content, title, confirm button text, cancel button text
	 */
	public static void confirm(final Activity activity, final AlertDialogConfirmListener confirmListener, String ... msg){
		// Defaults to cancelable, so the back key closes the dialog and fires onCancel.
		confirm(activity, confirmListener, true, msg);
	}
	
	/**
	 * 显示对话框
	 * @param msg content, title, confirm button text, cancel button text
	 */
	public static void confirm(final Activity activity, final AlertDialogConfirmListener confirmListener, boolean cancelable, String ... msg){
		dialog(activity, confirmListener, cancelable, false, msg);
	}
	
	public static void alert(final Activity activity, final AlertDialogConfirmListener confirmListener,String ... msg){
		// Not cancelable, and the cancel button is hidden, so only the confirm button closes this
		// dialog.
		dialog(activity, confirmListener, false, true,msg);
	}
	
	@SuppressLint("InflateParams")
	public static void dialog(final Activity activity, final AlertDialogConfirmListener confirmListener, boolean cancelable, boolean isAlert,  String ... msg){
		
		String content = "";
		String title = "";
		String bt1 = "";
		String bt2 = "";
		// Entries beyond the fourth are ignored; e.g. msg = {"Delete?", "Warning"} gives that
		// content and title with both default button texts.
		if(msg.length > 0){
			content = msg[0];
		}
		if(msg.length > 1){
			title = msg[1];
		}
		if(msg.length > 2){
			bt1 = msg[2];
		}
		if(msg.length > 3){
			bt2 = msg[3];
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.activity_custom_dialog, null);
		TextView titleView = (TextView) view.findViewById(R.id.dialog_tip);
		TextView contentView = (TextView) view.findViewById(R.id.dialog_content);
		// The view with id dialog_but2 (option1View) acts as confirm and the view with id
		// dialog_but1 (option2View) acts as cancel.
		TextView option2View = (TextView) view.findViewById(R.id.dialog_but1);
		TextView option1View = (TextView) view.findViewById(R.id.dialog_but2);
		View v  = view.findViewById(R.id.dialog_spec);
		if(isAlert){
			option2View.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			// With the cancel button and divider gone, the confirm button takes a different
			// background drawable.
			option1View.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
		}
		if(title.length() > 0){
			titleView.setText(title);
		}else{
			titleView.setText("提示");
		}
		contentView.setText(content);
		if(bt1.length() > 0){
			option1View.setText(bt1);
		}else{
			option1View.setText("确定");
		}
		if(bt2.length() > 0){
			option2View.setText(bt2);
		}else{
			option2View.setText("取消");
		}
		option1View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Dismiss runs before the callback and does not fire the cancel listener, so each
				// button click reports exactly one event.
				dialog.dismiss();
				if(confirmListener != null){
					confirmListener.onConfirm();
				}
			}
		});
		option2View.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(confirmListener != null){
					confirmListener.onCancel();
				}
			}
		});
		// Fires only when the back key cancels the dialog, since touching outside is disabled and
		// the buttons dismiss rather than cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(confirmListener != null){
					confirmListener.onCancel();
				}
			}
		});
		
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		
		// If the activity is finishing, nothing is shown and the listener is never called.
		if(!activity.isFinishing()){
			dialog.show();
			// The layout and width are applied after show(), once the dialog's window exists; e.g.
			// a screenWidth of 1080 gives a width of 864 px.
			dialog.setContentView(view);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int)(DeviceInfo.screenWidth * 0.8);
			dialog.getWindow().setAttributes(lp); 
		}
	}
	
}
