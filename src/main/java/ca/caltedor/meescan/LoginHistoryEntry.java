/*
 * Holds one patron of the login history and converts to and from the JSON object LoginHistoryStore
 * keeps; login builds one after a successful check.
 */
package ca.caltedor.meescan;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A patron who logged in on this device.
 */
class LoginHistoryEntry {

	final String patronCode;
	final String displayCode;
	final String patronPin;
	final boolean sso;
	final String accountType;
	final String accountId;
	final String name;

	LoginHistoryEntry(String patronCode, String displayCode, String patronPin, boolean sso, String accountType, String accountId, String name) {

		this.patronCode = patronCode;
		this.displayCode = displayCode;
		this.patronPin = patronPin;
		this.sso = sso;
		this.accountType = accountType;
		this.accountId = accountId;
		this.name = name;
	}

	LoginHistoryEntry(JSONObject json) {

		// Absent keys read as null, except patron_code, which reads as an empty string, and sso,
		// which reads as false.
		this(json.optString("patron_code"), json.optString("display_code", null), json.optString("patron_pin", null), json.optBoolean("sso"),
			json.optString("account_type", null), json.optString("account_id", null), json.optString("name", null));
	}

	JSONObject toJson() throws JSONException {

		// Null fields are left out, because org.json's put removes a name given null; the
		// constructor reads them back as null.
		return new JSONObject().put("patron_code", patronCode).put("display_code", displayCode).put("patron_pin", patronPin).put("sso", sso)
			.put("account_type", accountType).put("account_id", accountId).put("name", name);
	}

	/**
	 * What the history row shows: the name, else the display code, else the code.
	 */
	String getLabel() {

		// An empty name counts as missing: name "" with display code D1 shows D1.
		return !TextUtils.isEmpty(name) ? name : !TextUtils.isEmpty(displayCode) ? displayCode : patronCode;
	}
}
