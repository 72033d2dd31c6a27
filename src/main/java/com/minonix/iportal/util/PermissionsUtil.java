package com.minonix.iportal.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The dangerous permissions the app needs at start: the phone state (the device serial) and
 * external storage (app packages, downloads, logs).
 */
public class PermissionsUtil {
	/**
	 * The request code the activity matches in onRequestPermissionsResult.
	 */
	public static final int REQUEST_DANGROUS_PERMISSIONS = 1001;
	private static final String[] DANGROUS_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public interface NonePermissions2Apply {
		void onNonePermissions2Apply();
	}

	public interface PermissionIsAllGranted {
		/** mDeniedPermissions is empty when every permission is granted. */
		void onPermissionIsAllGranted(List<String> mDeniedPermissions);
	}

	private static List<String> deniedPermissions(Activity activity) {
		List<String> denied = new ArrayList<String>();
		// Before Android 6 permissions are granted at install, so none are reported denied.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return denied;
		}
		for (String permission : DANGROUS_PERMISSIONS) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	/**
	 * Calls back at once when every permission is granted; otherwise asks for the missing ones,
	 * and the answer arrives in the activity's onRequestPermissionsResult with
	 * REQUEST_DANGROUS_PERMISSIONS.
	 */
	public static void checkXPermissions(Activity activity, NonePermissions2Apply callback) {
		List<String> denied = deniedPermissions(activity);
		if (denied.isEmpty()) {
			callback.onNonePermissions2Apply();
		} else {
			// Only the missing permissions are asked for. The callback is not called on this path;
			// the answer goes to the activity.
			activity.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_DANGROUS_PERMISSIONS);
		}
	}

	/** Tells which of the permissions are still denied. */
	public static void checkPermissionsIsAllGranted(Activity activity, PermissionIsAllGranted callback) {
		// Called synchronously with a new list on every call.
		callback.onPermissionIsAllGranted(deniedPermissions(activity));
	}
}
