/*
 * Runs a timed Bluetooth LE scan that collects iBeacons through Beacon.fromScanRecord. It then
 * stores as the session's branch the branch that lists the strongest beacon found. Callers scan
 * first and pass the resulting list to setSelectedFromDetected.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the iBeacons nearby and maps them to the library's branches.
 */
class IBeaconMapper {

	private static final IBeaconMapper instance = new IBeaconMapper();

	static IBeaconMapper getInstance() {

		return instance;
	}

	/**
	 * Scans for the given time and hands the beacons found to the callback on the main thread;
	 * null when the device has no Bluetooth LE scanner or it is switched off.
	 */
	@SuppressLint("MissingPermission")
	void scanBeacons(Activity activity, int timeoutMillis, final BleResultCallback callback) {

		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {

			// Without a scanner the callback runs at once on the caller's thread, before any scan
			// starts.
			callback.onResult(null);
			return;
		}

		// Keyed by beacon id, so a beacon seen again keeps its first-seen place but takes its
		// latest RSSI.
		final Map<String, Beacon> found = new LinkedHashMap<>();
		final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {

				Beacon beacon = Beacon.fromScanRecord(result.getScanRecord(), result.getRssi());
				if (beacon != null) {

					found.put(beacon.id, beacon);
				}
			}
		};
		scanner.startScan(scanCallback);
		// The main-thread timer ends the scan after timeoutMillis and hands over a new list in
		// first-seen order.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {

			scanner.stopScan(scanCallback);
			callback.onResult(new ArrayList<>(found.values()));
		}, timeoutMillis);
	}

	/**
	 * Selects the branch of the strongest beacon that belongs to one, and tells whether there was one.
	 */
	boolean setSelectedFromDetected(List<Beacon> beacons) {

		// Sorted on a copy so the caller's list keeps its order; an empty list returns false.
		List<Beacon> strongestFirst = new ArrayList<>(beacons);
		// Strongest first: -60 sorts before -80, since -80 - (-60) is negative.
		strongestFirst.sort((a, b) -> b.rssi - a.rssi);
		SessionManager session = SessionManager.getInstance();
		for (Beacon beacon : strongestFirst) {

			for (Branch branch : session.branches) {

				// If two branches list the same beacon, the first one in the account's order wins.
				if (branch.beaconIds.contains(beacon.id)) {

					session.setBranchStatus(branch.name);
					return true;
				}
			}
		}
		return false;
	}
}
