/*
 * Reads the stored JSON array once, when the store is built, and keeps the entries in one list
 * that callers read live. The whole array is rewritten after every add or remove.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The patrons who logged in on this device, newest first, kept in SharedPreferences.
 */
class LoginHistoryStore {

	private static LoginHistoryStore instance;

	private final Context context = MeescanApplication.getAppContext();
	private final SharedPreferences preferences = context.getSharedPreferences("login_history", Context.MODE_PRIVATE);
	private final List<LoginHistoryEntry> entries = new ArrayList<>();

	static LoginHistoryStore getInstance() {

		// One store for each application, as Android runs one application in each process
		if (instance == null || instance.context != MeescanApplication.getAppContext()) {

			instance = new LoginHistoryStore();
		}
		return instance;
	}

	private LoginHistoryStore() {

		try {

			JSONArray list = new JSONArray(preferences.getString("entries", "[]"));
			for (int i = 0; i < list.length(); i++) {

				entries.add(new LoginHistoryEntry(list.getJSONObject(i)));
			}
		} catch (JSONException e) {

			// Unreadable stored data leaves the history empty, which also drops any entries read
			// before the error.
			entries.clear();
		}
	}

	List<LoginHistoryEntry> getEntries() {

		// Returns the live list, not a copy; SessionManager and LoginHistoryAdapter hold this same
		// object.
		return entries;
	}

	/**
	 * Adds the patron at the top, in place of an older entry of the same patron.
	 */
	void add(LoginHistoryEntry entry) {

		// Entries are matched by patron code, so logging in again as A with the history [B, A]
		// gives [A, B].
		removeEntry(entry.patronCode);
		entries.add(0, entry);
		save();
	}

	void remove(String patronCode) {

		removeEntry(patronCode);
		save();
	}

	private void removeEntry(String patronCode) {

		entries.removeIf(entry -> entry.patronCode.equals(patronCode));
	}

	private void save() {

		JSONArray list = new JSONArray();
		try {

			for (LoginHistoryEntry entry : entries) {

				list.put(entry.toJson());
			}
		} catch (JSONException e) {

			throw new IllegalStateException(e);
		}
		// apply writes in the background; the list in memory is already current.
		preferences.edit().putString("entries", list.toString()).apply();
	}
}
