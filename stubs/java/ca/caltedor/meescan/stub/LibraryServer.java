// Stand-in for the library server, used by the tests and the README's start (see README.md).
package ca.caltedor.meescan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the library server, for the tests and the README's start: a small HTTP server on
 * localhost, written with the JDK alone, that computes each answer from the libraries and patrons in
 * stubs/library-data.json. It answers the app's JSON posts (account, locate, patron, feedback) and
 * serves a plain SSO sign-in page (/sso) that sends the browser back with an SSO user and token.
 */
public class LibraryServer {

	private final HttpServer server;
	private final JSONArray libraries;
	private final Map<String, String> ssoTokens = new ConcurrentHashMap<>();   // token -> patron code
	public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();

	/** A request the server refuses, with its status and reply. */
	private static final class Refusal extends Exception {

		final int status;
		final JSONObject reply;

		Refusal(int status, String message) throws JSONException {

			this.status = status;
			this.reply = new JSONObject().put("message", message);
		}
	}

	public LibraryServer(int port) throws IOException, JSONException {

		libraries = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/library-data.json")), StandardCharsets.UTF_8))
			.getJSONArray("libraries");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {

		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {

		int status = 200;
		String type = "application/json; charset=utf-8";
		String text;
		try {

			String path = exchange.getRequestURI().getPath();
			if (path.equals("/sso")) {

				type = "text/html; charset=utf-8";
				text = signIn(exchange);
				status = exchange.getResponseHeaders().containsKey("Location") ? 302 : 200;
			} else {

				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				switch (path) {
					case "/account": text = account(body).toString(); break;
					case "/locate": text = locate(body).toString(); break;
					case "/patron": text = patron(body).toString(); break;
					case "/feedback": text = feedback(body).toString(); break;
					default: throw new Refusal(404, "No such service: " + path);
				}
			}
		} catch (Refusal refusal) {

			status = refusal.status;
			text = refusal.reply.toString();
		} catch (JSONException e) {

			status = 400;
			text = "{\"message\": \"Bad request\"}";
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {

			out.write(bytes);
		}
	}

	private JSONObject library(String code) throws JSONException, Refusal {

		if (code.isEmpty()) {

			throw new Refusal(400, "Please enter a library code.");
		}
		for (int i = 0; i < libraries.length(); i++) {

			if (libraries.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {

				return libraries.getJSONObject(i);
			}
		}
		throw new Refusal(404, "There is no library with the code " + code + ".");
	}

	private JSONObject account(JSONObject body) throws JSONException, Refusal {

		JSONObject library = library(body.optString("library"));
		if (library.has("custom_app_url")) {

			Refusal refusal = new Refusal(409, library.getString("message"));
			refusal.reply.put("custom_app_url", library.getString("custom_app_url"));
			throw refusal;
		}
		if (library.has("suspended")) {

			throw new Refusal(403, library.getString("suspended"));
		}
		return library.getJSONObject("account");
	}

	/** The nearest library within the radius, by great-circle distance. */
	private JSONObject locate(JSONObject body) throws JSONException, Refusal {

		double latitude = Math.toRadians(body.getDouble("latitude"));
		double longitude = Math.toRadians(body.getDouble("longitude"));
		String nearest = null;
		double nearestMetres = body.getDouble("radius");
		for (int i = 0; i < libraries.length(); i++) {

			JSONObject library = libraries.getJSONObject(i);
			double libraryLatitude = Math.toRadians(library.getDouble("latitude"));
			double a = Math.pow(Math.sin((libraryLatitude - latitude) / 2), 2) + Math.cos(latitude) * Math.cos(libraryLatitude)
				* Math.pow(Math.sin((Math.toRadians(library.getDouble("longitude")) - longitude) / 2), 2);
			double metres = 2 * 6371000 * Math.asin(Math.sqrt(a));
			if (metres <= nearestMetres) {

				nearest = library.getString("code");
				nearestMetres = metres;
			}
		}
		if (nearest == null) {

			throw new Refusal(404, "There is no library within " + body.getDouble("radius") + " m.");
		}
		return new JSONObject().put("library", nearest);
	}

	private JSONObject findPatron(JSONObject library, String key, String value) throws JSONException {

		JSONArray patrons = library.getJSONArray("patrons");
		for (int i = 0; i < patrons.length(); i++) {

			if (value != null && value.equals(patrons.getJSONObject(i).optString(key, null))) {

				return patrons.getJSONObject(i);
			}
		}
		return null;
	}

	/** Checks a patron by code and PIN, by an SSO token this server issued, or by code alone for an SSO patron. */
	private JSONObject patron(JSONObject body) throws JSONException, Refusal {

		JSONObject library = library(body.optString("library"));
		account(body);
		JSONObject patron;
		if (body.has("sso_token")) {

			patron = findPatron(library, "code", ssoTokens.get(body.getString("sso_token")));
			if (patron == null) {

				throw new Refusal(401, "Your sign-in has expired. Please sign in again.");
			}
		} else {

			patron = findPatron(library, "code", body.optString("code"));
			if (patron == null || body.optBoolean("sso") && !patron.has("sso_user")) {

				throw new Refusal(401, "This card number is not known.");
			}
		}
		if (patron.optDouble("blocked_hours", 0) > 0) {

			Refusal refusal = new Refusal(401, "This account is locked.");
			refusal.reply.put("block_hours", patron.getDouble("blocked_hours"));
			throw refusal;
		}
		boolean pinRequired = library.getJSONObject("account").getJSONObject("login").optBoolean("pin_required");
		if (!body.has("sso_token") && !body.optBoolean("sso") && pinRequired && !patron.optString("pin").equals(body.optString("pin"))) {

			throw new Refusal(401, "The PIN is not correct.");
		}
		return new JSONObject().put("code", patron.getString("code")).put("name", patron.getString("name"))
			.put("display_code", patron.opt("display_code")).put("account_type", patron.opt("account_type"))
			.put("account_id", patron.opt("account_id")).put("token", UUID.randomUUID().toString());
	}

	private JSONObject feedback(JSONObject body) throws JSONException, Refusal {

		library(body.optString("library"));
		if (body.optString("comments").trim().isEmpty()) {

			throw new Refusal(400, "Please enter your comments.");
		}
		feedback.add(body);
		return new JSONObject();
	}

	/**
	 * The sign-in page: a form asking for the SSO user; a user of the library's patrons is sent on to
	 * the redirect address with the user and a new token.
	 */
	private String signIn(HttpExchange exchange) throws JSONException, Refusal {

		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {

			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String user = query.get("user");
		JSONObject patron = findPatron(library(query.getOrDefault("library", "")), "sso_user", user);
		if (patron != null) {

			String token = UUID.randomUUID().toString();
			ssoTokens.put(token, patron.getString("code"));
			exchange.getResponseHeaders().set("Location", query.get("redirect") + "?sso_user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&sso_token=" + token);
			return "";
		}
		return "<html><body><form method=\"get\" action=\"/sso\">"
			+ (user != null ? "<p>Unknown user.</p>" : "")
			+ "<input type=\"hidden\" name=\"library\" value=\"" + escape(query.get("library")) + "\">"
			+ "<input type=\"hidden\" name=\"redirect\" value=\"" + escape(query.get("redirect")) + "\">"
			+ "<label>User <input name=\"user\"></label><button>Sign in</button></form></body></html>";
	}

	private static String escape(String text) {

		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
