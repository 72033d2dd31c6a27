/*
 * Turns the location service's cached fix into JSON text for callers and reports whether GPS is
 * on; "" covers no service, no fix, or a refused or failed read.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's position as the location service last knew it.
 */
public class PositionUtil {
	/**
	 * Null when the context offers no location service, so each method checks it before use.
	 */
	private LocationManager locationManager;

	public PositionUtil(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isGpsEnable() {
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The last known position, GPS first, then the network provider, as JSON text
	 * {"latitude","longitude","altitude","accuracy","time"}; "" when no position is known.
	 */
	public String getLocationStr() {
		if (locationManager == null) {
			return "";
		}
		try {
			// Only a cached fix is read and no updates are requested, so a provider that never
			// fixed gives null.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				return "";
			}
			JSONObject object = new JSONObject();
			object.put("latitude", location.getLatitude());
			object.put("longitude", location.getLongitude());
			object.put("altitude", location.getAltitude());
			object.put("accuracy", location.getAccuracy());
			object.put("time", location.getTime());
			return object.toString();
		} catch (SecurityException e) {
			// Thrown when location permission is not granted; treated like having no fix.
			SeuLogUtil.error(e);
			return "";
		} catch (JSONException e) {
			// JSONObject.put rejects NaN or infinite doubles with this exception.
			SeuLogUtil.error(e);
			return "";
		}
	}
}
