/*
 * Builds a branch from one entry of the account's branches array, or from a name alone, as
 * SessionManager does for OFFSITE.
 */
package ca.caltedor.meescan;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A branch of the library, from the account: its name, the label shown, and the ids of its iBeacons.
 */
class Branch {

	final String name;
	private final String label;
	final List<String> beaconIds = new ArrayList<>();

	Branch(String name) {

		this.name = name;
		this.label = null;
	}

	Branch(JSONObject json) {

		name = json.optString("name");
		// An absent or empty label makes getLabel show the name.
		label = json.optString("label", null);
		JSONArray beacons = json.optJSONArray("beacons");
		for (int i = 0; beacons != null && i < beacons.length(); i++) {

			beaconIds.add(beacons.optString(i));
		}
	}

	String getLabel() {

		return TextUtils.isEmpty(label) ? name : label;
	}
}
