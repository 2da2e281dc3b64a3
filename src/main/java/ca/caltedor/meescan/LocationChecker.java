/*
 * Gets a GPS fix, either the last known one or the first new one within the timeout, and passes
 * its coordinates to SessionManager.locate, which answers the callback. When the timeout runs out
 * first, the timeout path answers false itself.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Geoactivation: finds the device's location and asks the server for a library within the radius.
 */
class LocationChecker {

	/**
	 * Gives true once the session is activated for a library in range; false when no fix comes
	 * before the timeout or no library is in range.
	 */
	@SuppressLint("MissingPermission")
	void check(Activity activity, int timeoutMillis, final double radiusMetres, final ResultCallback callback) {

		final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// A last known fix is used whatever its age, and then no updates or timer are started.
		if (lastLocation != null) {

			SessionManager.getInstance().locate(lastLocation.getLatitude(), lastLocation.getLongitude(), radiusMetres, callback);
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {

				manager.removeUpdates(this);
				// The timer is cancelled before locate so the timeout cannot also answer false.
				// The handler is new, so that timer is the only thing removed.
				handler.removeCallbacksAndMessages(null);
				SessionManager.getInstance().locate(location.getLatitude(), location.getLongitude(), radiusMetres, callback);
			}
		};
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		handler.postDelayed(() -> {

			manager.removeUpdates(listener);
			callback.onResult(false);
		}, timeoutMillis);
	}
}
