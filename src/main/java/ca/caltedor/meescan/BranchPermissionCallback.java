/*
 * Turns a Bluetooth permission result into a location permission request and, when location is
 * granted, a beacon scan whose result goes to a BranchCallback as whether the user is at a branch
 * and the selected branch name. Each path that reaches onBranchLoaded first clears the opening
 * screen's awaitingPermission flag, so onRestart can rerun the startup check again.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.os.Build;

import java.util.List;

class BranchPermissionCallback implements ResultCallback {

	final OpeningActivity opening;
	final Activity activity;
	final int timeoutMillis;
	final BranchCallback callback;

	@Override
	public void onResult(boolean isGranted) {

		// The location request runs whatever the Bluetooth outcome was; only the location grant
		// decides whether a scan happens.
		opening.requestLocationPermission(new ResultCallback() {
			@Override
			public void onResult(boolean locationGranted) {

				if (locationGranted) {

					// Scan for iBeacons to see if there is one nearby
					opening.awaitingPermission = true;

					// Scanning is skipped when the manufacturer is reported as "unknown", and the
					// caller hears "not at a branch" with no name.
					if (!Build.MANUFACTURER.equals("unknown")) {

						final IBeaconMapper mapper = IBeaconMapper.getInstance();
						mapper.scanBeacons(activity, timeoutMillis, new BleResultCallback() {

							@Override
							public void onResult(List<Beacon> beaconList) {

								opening.awaitingPermission = false;

								String branchSelected = null;
								boolean atBranch = false;
								if (beaconList != null) {

									// A null beacon list leaves atBranch false, but the branch
									// name is still read from the session, so a branch already
									// selected there is reported either way.
									atBranch = mapper.setSelectedFromDetected(beaconList);
								}
								if (SessionManager.getInstance().getSelectedBranch() != null) {
									branchSelected = SessionManager.getInstance().getSelectedBranch().name;
								}
								callback.onBranchLoaded(atBranch, branchSelected);
							}
						});
					} else {

						// Don't attempt Beacon detection on emulators
						opening.awaitingPermission = false;
						callback.onBranchLoaded(false, null);
					}
				} else {

					// App could not access the location service
					opening.awaitingPermission = false;
					callback.onBranchLoaded(false, null);
				}
			}
		});
	}

	BranchPermissionCallback(OpeningActivity opening, Activity activity, int timeoutMillis, BranchCallback callback) {
		this.opening = opening;
		this.activity = activity;
		this.timeoutMillis = timeoutMillis;
		this.callback = callback;
	}
}
