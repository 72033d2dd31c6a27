/*
 * Builds and shows Android ProgressDialogs for loading and download states. Each method takes the
 * caller's current dialog and returns the one the caller should keep. Every method follows one
 * pattern: if the passed dialog is non-null and still showing, it is returned untouched, so a new
 * message or handle passed in is ignored; otherwise a fresh dialog is configured and shown.
 * Overloads differ in where the message comes from (a string resource, a caller string, or the
 * download text plus a file name), in bar versus spinner style, and in cancel rules. Those given a
 * RequestHandle cancel that request through SeuHttpClient's shared client when the user backs out
 * of the dialog.
 */
package com.minonix.iportal.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuHttpClient;

public class CommonProgressDialog {

    /**
     * create common progress dialog
     */
    public static ProgressDialog createCommonProgressDialog(Activity activity, ProgressDialog pd) {
        // A dialog that exists but was dismissed is not reused: a new one is built and the old
        // reference is dropped, so the caller must store the return value, e.g. pd =
        // createCommonProgressDialog(this, pd).
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(activity.getResources().getString(R.string.xlistview_header_hint_loading));
            pd.setIndeterminate(false);
            // Cancelable, so the back key closes it, but no cancel listener is set and any work
            // already started keeps running.
            pd.setCancelable(true);
            pd.show();
        }
        return pd;
    }

    /**
     * create common progress dialog for login
     */
    public static ProgressDialog createLoginProgressDialog(Activity activity, ProgressDialog pd) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(activity.getResources().getString(R.string.xlistview_header_hint_loading));
            pd.setIndeterminate(false);
            // Unlike the common variant, neither the back key nor a touch outside can close this
            // dialog, so the caller must dismiss it when login ends.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
        return pd;
    }

    /**
     * create common progress dialog
     */
    public static ProgressDialog createCommonProgressDialog(Activity activity, ProgressDialog pd, String message) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(message);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            // Only this overload checks for a finishing activity. In that case the dialog is built
            // but not shown and is still returned, so a later call sees it as not showing and
            // builds another.
            if (!activity.isFinishing()) {
                pd.show();
            }
        }
        return pd;
    }

    /**
     * create common progress dialog
     */
    public static ProgressDialog createCommonProgressDialog(Context mCtx, ProgressDialog pd, String message) {
        // This Context overload calls show() without checking whether an activity behind the
        // context is finishing.
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(message);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
        return pd;
    }

    /**
     * create download progressdialog
     */

    public static ProgressDialog createDownloadProgressDialog(Context mCtx, ProgressDialog pd,
                                                              final RequestHandle handle) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            // Horizontal bar with max 100, so callers report progress as a percentage, e.g. 512 of
            // 2048 bytes is setProgress(25).
            pd.setMax(100);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(mCtx.getResources().getString(R.string.download_tips));
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            // The back key cancels the dialog and this listener then cancels the HTTP request;
            // with a null handle the dialog just closes.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (handle != null) {
                        SeuHttpClient.getClient().cancel(handle);
                        Log.e("setOnCancelListener", "onCancel");
                    }
                }
            });
            pd.show();
        }
        return pd;
    }

    /**
     * create download progressdialog
     */
    public static ProgressDialog createDownloadProgressDialog(Context mCtx, ProgressDialog pd, String filename) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            pd.setMax(100);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The file name is appended directly to the download_tips text, with no separator
            // added here.
            pd.setMessage(mCtx.getResources().getString(R.string.download_tips) + filename);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            // No cancel listener is set here, so closing this dialog does not stop any download.
            pd.show();
        }
        return pd;
    }

    /**
     * create get contact progressdialog
     */
    public static ProgressDialog createGetContactProgressDialog(Context mCtx, ProgressDialog pd, String filename) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            pd.setMax(100);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The filename argument is used as the whole message.
            pd.setMessage(filename);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
        return pd;
    }

    /**
     * create download progressdialog
     */
    public static ProgressDialog createDownloadProgressDialog(Context mCtx, ProgressDialog pd, String filename,
                                                              final RequestHandle handle) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            pd.setMax(100);
            // Same text as the other file-name overload but in spinner style, so progress values
            // set on it are not drawn as a bar.
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(mCtx.getResources().getString(R.string.download_tips) + filename);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (handle != null) {
                        SeuHttpClient.getClient().cancel(handle);
                        Log.e("setOnCancelListener", "onCancel");
                    }
                }
            });
            pd.show();
        }
        return pd;
    }

    /**
     * create common progress dialog
     */

    public static ProgressDialog createCommonProgressDialog(Context mCtx, ProgressDialog pd, String message,
                                                            final RequestHandle handle) {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(mCtx);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(message);
            pd.setIndeterminate(false);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            // Cancelling with the back key stops the request through the shared client; touching
            // outside does nothing.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (handle != null) {
                        SeuHttpClient.getClient().cancel(handle);
                        Log.e("setOnCancelListener", "onCancel");
                    }
                }
            });
            pd.show();
        }
        return pd;
    }

}
