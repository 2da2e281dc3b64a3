// The app's start under Robolectric, with the library server stand-in (see README.md).
package ca.caltedor.meescan.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as its host: the server stand-in runs on the port
 * of the app's server_url, the device stands at the library named by -Dplace (a code from
 * stubs/library-data.json, CPL when none is given) with its permissions granted, and the launcher's
 * activity is started. What the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {

		LibraryServer server = new LibraryServer(8380);
		try {

			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
			JSONArray libraries = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/library-data.json")), StandardCharsets.UTF_8))
				.getJSONArray("libraries");
			for (int i = 0; i < libraries.length(); i++) {

				if (libraries.getJSONObject(i).getString("code").equals(System.getProperty("place", "CPL"))) {

					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(libraries.getJSONObject(i).getDouble("latitude"));
					location.setLongitude(libraries.getJSONObject(i).getDouble("longitude"));
					shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
				}
			}

			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
			for (int second = 0; second < 15; second++) {

				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				Thread.sleep(200);
			}
			System.out.println("The screen shows:");
			print(activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {

				System.out.println("A dialog shows:");
				print(dialog.getWindow().getDecorView());
			}
		} finally {

			server.stop();
		}
	}

	private static void print(View view) {

		if (view.getVisibility() != View.VISIBLE) {

			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {

			System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
		}
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
