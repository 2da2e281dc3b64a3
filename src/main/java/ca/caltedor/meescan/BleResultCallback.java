/*
 * scanBeacons reports through it; an empty list means a scan ran but saw no iBeacon.
 */
package ca.caltedor.meescan;

import java.util.List;

/**
 * Answer of a Bluetooth LE scan: the iBeacons found, or null when no scan could run.
 */
interface BleResultCallback {

	void onResult(List<Beacon> beaconList);
}
