package ca.caltedor.meescan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ca.caltedor.meescan.stub.LibraryServer;

/**
 * Runs each test against a fresh server stand-in on the port of the app's server_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	static final Map<String, double[]> PLACES = Map.of("CPL", new double[]{51.0447, -114.0719}, "NCU", new double[]{53.5232, -113.5263},
		"WRL", new double[]{50.9005, -114.2031}, "BAY", new double[]{49.2827, -123.1207}, "OLD", new double[]{45.4215, -75.6972},
		"SUS", new double[]{43.6532, -79.3832}, "NOWHERE", new double[]{0, 0});

	LibraryServer server;

	@Before
	public void startServer() throws Exception {

		server = new LibraryServer(8380);
	}

	@After
	public void stopServer() {

		server.stop();
	}

	static Context app() {

		return RuntimeEnvironment.getApplication();
	}

	static void grantPermissions() {

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
	}

	static void setLocation(String place) {

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(PLACES.get(place)[0]);
		location.setLongitude(PLACES.get(place)[1]);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Answers the permission request as Android does once the user has chosen. */
	static void answerPermission(Activity activity, int requestCode, String permission, boolean granted) {

		if (granted) {

			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(requestCode, new String[]{permission},
			new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	/** Runs the main looper, the clock going on, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {

		long end = System.nanoTime() + 15_000_000_000L;
		while (!condition.getAsBoolean()) {

			if (System.nanoTime() > end) {

				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {

				Thread.sleep(5);
			} catch (InterruptedException e) {

				throw new AssertionError(e);
			}
		}
	}

	static boolean shown(View view) {

		return view.getVisibility() == View.VISIBLE;
	}

	static Dialog latestDialog() {

		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static OpeningActivity launch(Intent intent) {

		return Robolectric.buildActivity(OpeningActivity.class, intent.putExtra("ca.caltedor.meescan.opening.no_animation", true)).setup().get();
	}

	/** The opening screen at the place, with every permission granted, once the account has loaded. */
	static OpeningActivity openAt(String place) {

		grantPermissions();
		setLocation(place);
		OpeningActivity activity = launch(new Intent(app(), OpeningActivity.class));
		waitFor(() -> shown(activity.libraryText) || latestDialog() != null);
		return activity;
	}

	static Intent nextStarted(Activity activity) {

		return shadowOf(activity).getNextStartedActivity();
	}
}
