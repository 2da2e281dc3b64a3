/*
 * Parses the manufacturer data under APPLE_COMPANY_ID into an id of the form uuid:major:minor,
 * plus the RSSI it was seen with; IBeaconMapper keys and matches beacons by that id.
 */
package ca.caltedor.meescan;

import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An iBeacon seen in a Bluetooth LE scan: its id (proximity UUID, major and minor) and signal strength.
 */
class Beacon {

	private static final int APPLE_COMPANY_ID = 0x004C;

	final String id;
	final int rssi;

	private Beacon(String id, int rssi) {

		this.id = id;
		this.rssi = rssi;
	}

	/**
	 * Reads the iBeacon frame of a scan record: type 0x02, length 0x15, UUID, major, minor and power.
	 * Returns null for a record that holds none.
	 */
	static Beacon fromScanRecord(ScanRecord record, int rssi) {

		byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
		// getManufacturerSpecificData leaves out the company id, so a full frame is 23 bytes: 2
		// header, 16 UUID, 2 major, 2 minor and 1 power, which is not read.
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {

			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
		UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
		// Masked so the value reads as unsigned: bytes FF FF give 65535 rather than -1.
		int major = buffer.getShort() & 0xFFFF;
		int minor = buffer.getShort() & 0xFFFF;
		return new Beacon(uuid + ":" + major + ":" + minor, rssi);
	}
}
