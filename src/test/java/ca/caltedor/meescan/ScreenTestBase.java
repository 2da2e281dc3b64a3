/*
 * Shared setup and helpers for Robolectric screen tests, with a LibraryServer on port 8380 started
 * before each test and stopped after it. The helpers grant permissions, feed a GPS fix from
 * PLACES, launch OpeningActivity with animation turned off, and run the main looper through
 * waitFor until the screen settles. controllerAt calls them in that order, so permissions and
 * location are already in place when the activity's setup runs. beaconNearby puts a scan result
 * into the shadow BLE scanner, and logIn drives the login screen and hands back the activity it
 * starts.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ca.caltedor.meescan.stub.LibraryServer;

/**
 * Runs each test against a fresh server stand-in on the port of the app's server_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	/**
	 * Latitude and longitude pairs keyed by place code; a code that is not in the map makes
	 * setLocation throw a NullPointerException.
	 */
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

		// Stopping frees port 8380, so the next test's @Before can bind a new server to it.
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
		// Gives the fix the current time instead of leaving it at zero.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Answers the permission request as Android does once the user has chosen. */
	static void answerPermission(Activity activity, int requestCode, String permission, boolean granted) {

		if (granted) {

			// The permission is granted before the callback runs, so a check made inside
			// onRequestPermissionsResult already sees it as granted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		// Activity sets this flag while a request is open and normally clears it when it delivers
		// the result. The result is delivered by hand here, so the flag is cleared here too, or a
		// later request would be turned away as overlapping.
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
			// Each round moves the Robolectric clock forward 100 ms and runs the main-looper tasks
			// that fall due. The 5 ms real sleep lets other threads, such as HTTP calls to the
			// server, make progress. The condition is checked first, so one that already holds
			// returns without running the looper.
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
		// getLatestDialog still returns a dialog after it has been dismissed, so null here means
		// that no dialog is on screen.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static ActivityController<OpeningActivity> launch(Intent intent) {

		return Robolectric.buildActivity(OpeningActivity.class, intent.putExtra("ca.caltedor.meescan.opening.no_animation", true)).setup();
	}

	/** The opening screen at the place, every permission granted, once the startup check has come to rest. */
	static ActivityController<OpeningActivity> controllerAt(String place, Intent intent) {

		grantPermissions();
		setLocation(place);
		ActivityController<OpeningActivity> controller = launch(intent);
		OpeningActivity activity = controller.get();
		// Startup has settled once one of four outcomes shows: the start button, the try-again
		// button, the welcome view, or any dialog. If none shows within 15 s, the test fails.
		waitFor(() -> shown(activity.startButton) || shown(activity.tryAgainButton) || shown(activity.findViewById(R.id.welcome)) || latestDialog() != null);
		return controller;
	}

	static OpeningActivity openAt(String place) {

		return controllerAt(place, new Intent(app(), OpeningActivity.class)).get();
	}

	/** Comes back to the screen from another one. */
	static void comeBack(ActivityController<?> controller) {

		controller.pause().stop().restart().resume();
	}

	/** A device nearby sends the iBeacon frame of this id (uuid:major:minor), heard at this strength. */
	static void beaconNearby(String id, int rssi) {

		String[] parts = id.split(":");
		UUID uuid = UUID.fromString(parts[0]);
		// The frame is 27 bytes: the six fixed header bytes, the 16 UUID bytes, major, minor and a
		// last byte. Major and minor are cast to short and written as their low 16 bits, so
		// "…:65535:1" puts 0xFFFF then 0x0001.
		byte[] frame = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0).put((byte) 0x02).put((byte) 0x15)
			.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
			.putShort((short) Integer.parseInt(parts[1])).putShort((short) Integer.parseInt(parts[2])).put((byte) -59).array();
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, frame));
		BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
		// Every simulated beacon comes from the same device address, with a timestamp of 0.
		scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0));
	}

	/** Logs the patron in on the login screen, and gives the screen it goes on to. */
	static Intent logIn(String code, String pin) {

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.box_code)).setText(code);
		((EditText) login.findViewById(R.id.box_pin)).setText(pin);
		login.findViewById(R.id.start).performClick();
		// peek leaves the started intent queued, so nextStarted can still take it. If only the
		// error shows, nothing is queued and null is returned.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || shown(login.findViewById(R.id.error)));
		return nextStarted(login);
	}

	static View viewWithText(Activity activity, String text) {

		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Returns the first match in tree order and throws IndexOutOfBoundsException when no view
		// has the text.
		return views.get(0);
	}

	static Intent nextStarted(Activity activity) {

		// Takes the intent off the queue, so a second call gives the next started intent, or null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
