/*
 * Exercises LoginActivity under different library rules: card number and PIN at CPL, scanned codes
 * at WRL, and a choice between campus SSO and barcode plus PIN at NCU. Each test opens the library
 * first, then fills fields, taps start and waits for the next started activity. Scanning is driven
 * by feeding synthetic NV21 preview frames to the shadow camera. Results from ScannerActivity and
 * SSOActivity are handed back to the login screen by hand.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class LoginActivityTest extends ScreenTestBase {

	/**
	 * Sets up a LoginActivity only after openAt has opened the given library, so the screen is
	 * created under that library's settings.
	 */
	static LoginActivity loginAt(String place) {

		openAt(place);
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static EditText field(Activity activity, int id) {

		return activity.findViewById(id);
	}

	static String text(Activity activity, int id) {

		TextView view = activity.findViewById(id);
		return view.getText().toString();
	}

	@Test
	public void codeAndPinLoginFollowsTheLibrarysRulesAndLabels() {

		LoginActivity login = loginAt("CPL");
		assertEquals(InputType.TYPE_CLASS_NUMBER, field(login, R.id.box_code).getInputType());
		assertTrue(shown(login.findViewById(R.id.pin_content)));
		assertFalse(shown(login.findViewById(R.id.login_method_selector)));
		assertEquals("Library card number", text(login, R.id.code_title));
		assertEquals("PIN", text(login, R.id.pin_title));
		assertEquals("Your 4-digit PIN", field(login, R.id.box_pin).getHint().toString());
		assertEquals("Type your card number", field(login, R.id.box_code).getHint().toString());
		assertFalse(shown(login.findViewById(R.id.scan)));

		// The start button stays disabled until both fields hold text, and a PIN made only of
		// spaces still counts as empty.
		field(login, R.id.box_code).setText("21234000000017");
		assertFalse(login.findViewById(R.id.start).isEnabled());
		field(login, R.id.box_pin).setText("  ");
		assertFalse(login.findViewById(R.id.start).isEnabled());
		// A wrong PIN is reported inline in the error view, with no dialog.
		field(login, R.id.box_pin).setText("1111");
		login.findViewById(R.id.start).performClick();
		waitFor(() -> shown(login.findViewById(R.id.error)));
		assertEquals("Login failed: The PIN is not correct.", text(login, R.id.error));
		assertNull(latestDialog());

		// Retrying with the correct PIN reaches MainActivity and hides the inline error.
		field(login, R.id.box_pin).setText("1234");
		login.findViewById(R.id.start).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertFalse(shown(login.findViewById(R.id.error)));
	}

	@Test
	public void blockedPatronSeesTheErrorAndTheLockout() {

		openAt("CPL");
		// Unlike a wrong PIN, a locked account is reported in a dialog.
		logIn("21234000000025", "5678");
		assertEquals("This account is locked. Please try again in 2.5 hours.",
			((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void scanOnlyLibraryLocksTheCodeFieldOrHidesScanning() {

		// Without a camera feature, WRL hides scanning, gives the code field no hint and makes it
		// unfocusable, and asks for no PIN, so the field cannot be typed into.
		LoginActivity noCamera = loginAt("WRL");
		assertFalse(shown(noCamera.findViewById(R.id.scan)));
		assertEquals("", field(noCamera, R.id.box_code).getHint().toString());
		assertFalse(field(noCamera, R.id.box_code).isFocusable());
		assertFalse(shown(noCamera.findViewById(R.id.pin_content)));

		// A fresh activity is built after the camera feature is turned on; it shows the scan
		// button and hint, while the field stays unfocusable.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(shown(login.findViewById(R.id.scan)));
		assertEquals("Scan your card", field(login, R.id.box_code).getHint().toString());
		assertFalse(field(login, R.id.box_code).isFocusable());
	}

	/** A preview frame (NV21) showing a Code 128 barcode of the text. */
	static byte[] frameWithBarcode(String text, int width, int height) {

		// For 640 x 480 the frame is 640 * 480 * 3 / 2 = 460800 bytes with the luma plane first.
		// The barcode is requested 600 wide and 240 high and drawn from row 120 and column 20,
		// leaving a white margin of 20 pixels on either side.
		BitMatrix barcode = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width - 40, height / 2);
		byte[] frame = new byte[width * height * 3 / 2];
		// Every byte starts at 0xFF, so the luma plane is white and the chroma half keeps that
		// value.
		Arrays.fill(frame, (byte) 0xFF);
		for (int y = 0; y < barcode.getHeight(); y++) {

			for (int x = 0; x < barcode.getWidth(); x++) {

				// Only luma bytes are written: a set module becomes 0 and the rest stays 0xFF.
				// Each barcode row must fit in width - 40 columns for the index to stay within its
				// frame row.
				frame[(y + height / 4) * width + x + 20] = barcode.get(x, y) ? 0 : (byte) 0xFF;
			}
		}
		return frame;
	}

	@Test
	public void scannedCodeMatchingThePatternFillsTheCodeField() {

		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
		openAt("WRL");
		LoginActivity login = controller.setup().get();
		login.findViewById(R.id.scan).performClick();
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(login).peekNextStartedActivity()).setup().get();
		// The first child of the content view is the camera SurfaceView. Calling surfaceCreated
		// directly makes the scanner set up its camera, whose private field is then read through
		// reflection.
		scanner.surfaceCreated(((SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getHolder());
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// The preview size must match the synthetic frame's 640 x 480 so the scanner reads the
		// bytes in the layout they were drawn in.
		parameters.setPreviewSize(640, 480);
		camera.setParameters(parameters);

		// XX00004711 does not match WRL's code pattern, so the scanner keeps running; WR00004711
		// does, and the scanner finishes with RESULT_OK.
		shadowOf(camera).invokePreviewCallback(frameWithBarcode("XX00004711", 640, 480));
		assertFalse(scanner.isFinishing());
		shadowOf(camera).invokePreviewCallback(frameWithBarcode("WR00004711", 640, 480));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The returned code drops the two-letter prefix: WR00004711 becomes 00004711.
		assertEquals("00004711", field(login, R.id.box_code).getText().toString());
		assertTrue(login.findViewById(R.id.start).isEnabled());
		login.findViewById(R.id.start).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void ssoSignInIsKeptAndStartLogsInWithIt() throws Exception {

		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
		openAt("NCU");
		LoginActivity login = controller.setup().get();
		assertEquals(R.id.btn_method_netid, ((RadioGroup) login.findViewById(R.id.login_method_selector)).getCheckedRadioButtonId());
		assertEquals("Campus NetID", text(login, R.id.code_title));
		assertEquals("Library barcode", text(login, R.id.btn_method_barcode));
		assertFalse(shown(login.findViewById(R.id.pin_content)));

		// An ACTION_UP touch on the code field opens SSOActivity instead of taking typed input.
		field(login, R.id.box_code).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, nextStarted(login)).setup().get();
		WebView page = (WebView) ((ViewGroup) sso.findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in is requested from the test server directly with redirects off, so the
		// Location of the 302 can be handed to the page's WebViewClient. Its returning true means
		// the client took over that URL, and the SSO screen finishes.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&user=dpatel").openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location")));
		assertTrue(sso.isFinishing());

		// Pausing and resuming makes the login screen pick up the kept sign-in, which fills the
		// code field with dpatel and enables start.
		controller.pause().resume();
		assertEquals("dpatel", field(login, R.id.box_code).getText().toString());
		assertTrue(login.findViewById(R.id.start).isEnabled());
		login.findViewById(R.id.start).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(OperationSelectActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void barcodeMethodChoiceIsSavedAndAsksForThePin() {

		LoginActivity login = loginAt("NCU");
		// Choosing barcode shows the PIN field and switches the code field to plain text without
		// suggestions.
		login.findViewById(R.id.btn_method_barcode).performClick();
		assertTrue(shown(login.findViewById(R.id.pin_content)));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(login, R.id.box_code).getInputType());

		// A newly built LoginActivity starts on the barcode method, so the choice outlives the
		// first screen.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(R.id.btn_method_barcode, ((RadioGroup) again.findViewById(R.id.login_method_selector)).getCheckedRadioButtonId());
		field(again, R.id.box_code).setText("NC100200");
		field(again, R.id.box_pin).setText("tiger7");
		again.findViewById(R.id.start).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(OperationSelectActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}
}
