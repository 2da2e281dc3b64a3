/*
 * Holds the activated library, its account JSON and the patron, and sends every server request
 * through post, which does the HTTP work on one background thread and answers on the main thread.
 * A library code stored by activate or locate must exist before loadAccount runs. Until the
 * account is loaded, the branches, login rules and scanner settings read as the defaults of an
 * empty account. Names, tokens and the account itself live only in memory.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session: the library this device is activated for and its account, the chosen branch and the
 * patron, and every call to the library server (its address is the string resource server_url).
 * What must outlive a restart is kept in SharedPreferences; the account is loaded again each time.
 */
public class SessionManager {

	private static SessionManager instance;

	/**
	 * Read when the object is built, so getInstance must not run before
	 * MeescanApplication.onCreate; a changed application context makes getInstance build a new
	 * session.
	 */
	private final Context context = MeescanApplication.getAppContext();
	private final SharedPreferences preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs requests one at a time, so posts never overlap and replies arrive in the
	 * order sent.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// The account, loaded by loadAccount and dropped by clearSession
	boolean activated = false;
	boolean needsRefresh = false;
	String libraryName;
	boolean multiBranch;
	boolean selfService;
	int timeoutSeconds;
	boolean codeAlphanumeric;
	boolean pinAlphanumeric;
	/**
	 * Refilled in place by setAccount, so BranchSelectActivity and IBeaconMapper always read the
	 * current branches through this one list.
	 */
	final List<Branch> branches = new ArrayList<>();
	private JSONObject account = new JSONObject();

	// The patron, as far as the server has confirmed it
	boolean patronLoaded = false;
	/**
	 * The same list object the store keeps, so LoginHistoryStore.add and remove show up here
	 * without a reload.
	 */
	final List<LoginHistoryEntry> loginHistory = LoginHistoryStore.getInstance().getEntries();
	private String patronName;
	private String authToken;
	private String accountType;
	private String accountId;
	private String ssoUser;
	private String ssoToken;

	private interface Reply {

		void onReply(boolean ok, JSONObject reply);
	}

	static SessionManager getInstance() {

		// One session for each application, as Android runs one application in each process
		if (instance == null || instance.context != MeescanApplication.getAppContext()) {

			instance = new SessionManager();
		}
		return instance;
	}

	private SessionManager() {

		// Starts from an empty account, so every derived field holds its default, such as
		// timeoutSeconds 5 and no branches.
		clearSession();
	}

	/**
	 * Takes name, value pairs. A null value leaves its name out, since org.json's put removes the
	 * mapping, so json("pin", null) gives {}. A NaN or infinite double makes put fail, and that
	 * surfaces as IllegalArgumentException.
	 */
	private static JSONObject json(Object... namesAndValues) {

		JSONObject json = new JSONObject();
		try {

			for (int i = 0; i < namesAndValues.length; i += 2) {

				json.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {

			throw new IllegalArgumentException(e);
		}
		return json;
	}

	/**
	 * Posts the body to the server on a background thread and hands the reply to the main thread.
	 * A failed request replies with a message of its own.
	 */
	private void post(final String path, final JSONObject body, final Reply reply) {

		executor.execute(() -> {

			boolean ok = false;
			JSONObject json;
			try {

				// The path is resolved against server_url as a relative URL: a base ending in
				// /api/ turns account into /api/account, while a base ending in /api would give
				// /account.
				HttpURLConnection connection = (HttpURLConnection) new URL(new URL(context.getString(R.string.server_url)), path).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {

					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
				// Any status below 400 counts as success. For 4xx and 5xx the body is read from
				// the error stream, so the server's own message still reaches the caller.
				ok = connection.getResponseCode() < 400;
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {

					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {

						text.write(buffer, 0, n);
					}
				}
				// The body must parse as one JSON object; one that does not, even with status 200,
				// falls into the catch and counts as a failure.
				json = new JSONObject(text.toString("UTF-8"));
			} catch (IOException | JSONException e) {

				ok = false;
				json = json("message", context.getString(R.string.server_unreachable));
			}
			final boolean success = ok;
			final JSONObject result = json;
			// Callbacks run on the main thread, which is why screens can update their views
			// directly from them.
			mainHandler.post(() -> reply.onReply(success, result));
		});
	}

	private JSONObject section(String name) {

		JSONObject section = account.optJSONObject(name);
		return section != null ? section : new JSONObject();
	}

	private void setAccount(JSONObject json) {

		account = json;
		libraryName = json.optString("name");
		multiBranch = json.optBoolean("multi_branch");
		selfService = json.optBoolean("self_service");
		timeoutSeconds = json.optInt("timeout_seconds", 5);
		codeAlphanumeric = section("login").optBoolean("code_alphanumeric");
		pinAlphanumeric = section("login").optBoolean("pin_alphanumeric");
		// Cleared first, so loading an account replaces the branch list rather than adding to it.
		branches.clear();
		JSONArray list = json.optJSONArray("branches");
		for (int i = 0; list != null && i < list.length(); i++) {

			branches.add(new Branch(list.optJSONObject(i)));
		}
	}

	/**
	 * Drops the account, which loadAccount loads again; the library, branch and patron stay.
	 */
	void clearSession() {

		activated = false;
		setAccount(new JSONObject());
	}

	private String getLibraryCode() {

		return preferences.getString("library", null);
	}

	boolean isGeoActivated() {

		return getLibraryCode() != null;
	}

	/**
	 * Asks the server for the library within the radius of the location, and activates this device for it.
	 */
	void locate(double latitude, double longitude, double radiusMetres, final ResultCallback callback) {

		post("locate", json("latitude", latitude, "longitude", longitude, "radius", radiusMetres), (ok, reply) -> {

			if (ok) {

				// Only the library code is stored here; activated stays false and the account
				// stays unloaded until loadAccount runs.
				preferences.edit().putString("library", reply.optString("library")).apply();
			}
			callback.onResult(ok);
		});
	}

	/**
	 * Loads the account of the library with this code, and activates this device for it when it is valid.
	 */
	void activate(final String libraryCode, final SessionCallback callback) {

		post("account", json("library", libraryCode), (ok, reply) -> {

			if (ok) {

				// Stored only on success, so a wrong code leaves the previously activated library
				// in place.
				preferences.edit().putString("library", libraryCode).apply();
				setAccount(reply);
				activated = true;
			}
			// message and custom_app_url are read from the reply on either outcome; an absent
			// message gives an empty string.
			callback.onSessionLoaded(ok, reply.optString("message"), reply.optString("custom_app_url", null));
		});
	}

	void loadAccount(SessionCallback callback) {

		activate(getLibraryCode(), callback);
	}

	boolean hasFlag(String flag) {

		JSONArray flags = account.optJSONArray("flags");
		for (int i = 0; flags != null && i < flags.length(); i++) {

			if (flag.equals(flags.optString(i))) {

				return true;
			}
		}
		return false;
	}

	int getSettingInt(String name, int defaultValue) {

		return section("settings").optInt(name, defaultValue);
	}

	String getCustomText(String name) {

		return section("custom_texts").optString(name, null);
	}

	boolean hasOperation() {

		JSONArray operations = account.optJSONArray("operations");
		// True only for more than one operation: one listed operation gives false, two give true.
		return operations != null && operations.length() > 1;
	}

	boolean needsOperationSelect() {

		return hasOperation();
	}

	void setBranchStatus(String name) {

		preferences.edit().putString("branch", name).apply();
	}

	Branch getSelectedBranch() {

		String name = preferences.getString("branch", null);
		// OFFSITE needs no entry in the account: it yields a new Branch with no label and no
		// beacons.
		if ("OFFSITE".equals(name)) {

			return new Branch(name);
		}
		for (Branch branch : branches) {

			if (branch.name.equals(name)) {

				return branch;
			}
		}
		// No stored name, or a name not among the loaded branches (which includes any name before
		// the account loads), gives null.
		return null;
	}

	// The login rules and scanner settings of the library

	boolean isPinRequired() {

		return section("login").optBoolean("pin_required");
	}

	boolean isScanOnly() {

		return section("login").optBoolean("scan_only");
	}

	boolean isLoginMethodSelectable() {

		return section("login").optBoolean("method_selectable");
	}

	boolean isSsoLogin() {

		// Needs an sso_url and, where the patron may choose the method, also the saved NetID
		// choice; for example, method_selectable true with no saved choice gives false.
		return section("login").has("sso_url") && (!isLoginMethodSelectable() || isNetIdLogin());
	}

	String getSsoUrl() {

		try {

			// A relative sso_url is resolved against server_url and an absolute one is kept; a
			// malformed result gives null.
			return new URL(new URL(context.getString(R.string.server_url)), section("login").optString("sso_url")).toString();
		} catch (MalformedURLException e) {

			return null;
		}
	}

	String getScannerConfig() {

		return section("scanner").optString("config", null);
	}

	String getScanPattern() {

		return section("scanner").optString("pattern", null);
	}

	String getScanTemplate() {

		return section("scanner").optString("template", null);
	}

	// The login method chosen on this device

	boolean isLoginMethodSaved() {

		return preferences.contains("netid_login");
	}

	boolean isNetIdLogin() {

		return preferences.getBoolean("netid_login", false);
	}

	void setNetIdLogin(boolean netIdLogin) {

		preferences.edit().putBoolean("netid_login", netIdLogin).apply();
	}

	// The patron: code, PIN, display code and SSO are kept, the rest comes from the server

	void setPatronCode(String code) {

		preferences.edit().putString("patron_code", code).apply();
		// A new code stays unconfirmed until checkLogin succeeds with it.
		patronLoaded = false;
	}

	void setCode(String code) {

		setPatronCode(code);
	}

	String getPatronCode() {

		return preferences.getString("patron_code", "");
	}

	String getCode() {

		return getPatronCode();
	}

	void setPatronPin(String pin) {

		preferences.edit().putString("patron_pin", pin).apply();
	}

	void setPin(String pin) {

		setPatronPin(pin);
	}

	String getPin() {

		return preferences.getString("patron_pin", null);
	}

	void setPatronDisplayCode(String displayCode) {

		preferences.edit().putString("patron_display_code", displayCode).apply();
	}

	void setSso(boolean sso) {

		preferences.edit().putBoolean("patron_sso", sso).apply();
	}

	void setAuthToken(String token) {

		// The token, account type and id, and the SSO user and token are kept in memory only, so
		// they are gone after a restart.
		authToken = token;
	}

	void setSessionToken(String token) {

		setAuthToken(token);
	}

	void setAccountType(String type) {

		accountType = type;
	}

	void setAccountId(String id) {

		accountId = id;
	}

	void setSsoUser(String user) {

		ssoUser = user;
	}

	String getSsoUser() {

		return ssoUser;
	}

	void setSsoToken(String token) {

		ssoToken = token;
	}

	boolean isPatronLoggedIn() {

		return !getPatronCode().isEmpty();
	}

	String getPatronName() {

		return patronName;
	}

	String getDisplayName() {

		return getPatronName();
	}

	private void checkLogin(JSONObject body, final Runnable onSuccess, final LoginCallback callback) {

		post("patron", body, (ok, reply) -> {

			if (ok) {

				// The server's form of the code replaces the entered one. setPatronCode also
				// clears patronLoaded, which is why the flag is set only afterwards.
				setPatronCode(reply.optString("code"));
				setPatronDisplayCode(reply.optString("display_code", null));
				patronName = reply.optString("name");
				authToken = reply.optString("token", null);
				accountType = reply.optString("account_type", null);
				accountId = reply.optString("account_id", null);
				if (onSuccess != null) {

					onSuccess.run();
				}
			}
			// On failure the stored code, PIN and name stay as they were, and only this flag drops
			// to false.
			patronLoaded = ok;
			// The message slot carries the patron's name on success; blockHours is 0 when the
			// reply has none.
			callback.onResult(ok, ok ? patronName : reply.optString("message"), reply.optDouble("block_hours", 0));
		});
	}

	/**
	 * Checks the stored patron with the server: by code and PIN, or by code alone for an SSO patron.
	 */
	void checkPatron(Context context, LoginCallback callback) {

		boolean sso = preferences.getBoolean("patron_sso", false);
		// Null values drop out of the body: an SSO patron sends the code and sso true with no pin,
		// and any other patron sends the code and pin with no sso field.
		checkLogin(json("library", getLibraryCode(), "code", getCode(), "pin", sso ? null : getPin(), "sso", sso ? true : null), null, callback);
	}

	/**
	 * Logs in with the entered code and PIN, or with the SSO token in SSO mode, and adds the patron to the login history.
	 */
	void login(Context context, LoginCallback callback) {

		// Decided once, so the sso flag that is saved and put into the history matches the body
		// that was sent.
		final boolean sso = isSsoLogin();
		JSONObject body = sso ? json("library", getLibraryCode(), "sso_user", ssoUser, "sso_token", ssoToken)
			: json("library", getLibraryCode(), "code", getCode(), "pin", isPinRequired() ? getPin() : null);
		checkLogin(body, () -> {

			setSso(sso);
			// getCode now returns the code checkLogin took from the server, and the history
			// deduplicates by it; an SSO entry keeps no PIN.
			LoginHistoryStore.getInstance().add(new LoginHistoryEntry(getCode(), preferences.getString("patron_display_code", null),
				sso ? null : getPin(), sso, accountType, accountId, patronName));
		}, callback);
	}

	void sendFeedback(String comments, String contact, int userType, final FeedbackCallback callback) {

		// An absent message reaches the callback as an empty string.
		post("feedback", json("library", getLibraryCode(), "comments", comments, "contact", contact, "user_type", userType),
			(ok, reply) -> callback.onResult(ok, reply.optString("message")));
	}
}
