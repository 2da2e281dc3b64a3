/*
 * Sits between the geoactivation check and the caller's callback. If the session counts as
 * geoactivated, the result passes straight through; otherwise a non-cancelable dialog offers
 * manual activation, a retry of the whole location check, or the location help page. Retry calls
 * checkLocationEnabled with the original callback, which wraps it in a new GeoActivationCallback,
 * so the dialog can reappear until geoactivation succeeds or the user continues manually.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class GeoActivationCallback implements ResultCallback {
	final OpeningActivity activity;
	final ResultCallback callback;
	final Context context;

	@Override
	public void onResult(boolean activated) {

		SessionManager session = SessionManager.getInstance();
		if (session.isGeoActivated()) {

			callback.onResult(activated);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so the dialog closes only through one of its three buttons.
			builder.setCancelable(false);
			builder.setTitle(activity.getString(R.string.geoactivation_failed_title));
			builder.setMessage(activity.getString(R.string.geoactivation_failed_text));
			builder.setPositiveButton(R.string.geoactivation_failed_manual, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					// Continue with manual activation
					callback.onResult(activated);
				}
			});
			builder.setNegativeButton(R.string.geoactivation_failed_retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					// A retry passes the original callback rather than this wrapper, so the chain
					// does not grow with each attempt.
					activity.checkLocationEnabled(callback);
				}
			});
			builder.setNeutralButton(R.string.geoactivation_help, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Show the help page for enabling location services
					activity.openLocationSettings();
				}
			});
			builder.show();
		}
	}

	GeoActivationCallback(OpeningActivity openingActivity, ResultCallback resultCallback, Context context) {
		activity = openingActivity;
		callback = resultCallback;
		this.context = context;
	}
}
