/*
 * Tests the opening screen from launch to the account view. It covers permission requests and
 * their rationale, geoactivation by location with retry and manual activation, library and branch
 * display, error dialogs, the test-mode gesture, deep-link logins, start navigation and feedback.
 * Tests set a fake location or library code, launch OpeningActivity and drive dialogs by pressing
 * their buttons. Most steps complete asynchronously, so results are awaited with waitFor or by
 * idling the main looper.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OpeningActivityTest extends ScreenTestBase {

	static String text(Dialog dialog, int id) {

		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The main looper is idled after the click so any work the click handler posts has run before
	 * the caller asserts.
	 */
	static void press(Dialog dialog, int which) {

		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchAsksCameraBluetoothAndLocationInTurnThenGeoactivates() {

		// The location is set before launch so that geoactivation finds CPL once every permission
		// is granted.
		setLocation("CPL");
		OpeningActivity activity = launch(new Intent(app(), OpeningActivity.class)).get();
		String[] asked = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
		// Request codes do not follow the asking order: camera uses 2, Bluetooth scan uses 3 and
		// fine location uses 1. Each grant lets the next request appear, and the loop waits for it
		// by its code.
		int[] codes = {2, 3, 1};
		for (int i = 0; i < asked.length; i++) {

			final int code = codes[i];
			waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null && shadowOf(activity).getLastRequestedPermission().requestCode == code);
			assertEquals(asked[i], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
			answerPermission(activity, code, asked[i], true);
		}
		waitFor(() -> shown(activity.libraryText));
		assertEquals("Caltedor Public Library", activity.libraryText.getText().toString());
	}

	@Test
	public void introAnimationPlaysBeforeTheStartupCheck() {

		grantPermissions();
		setLocation("CPL");
		// Permissions are granted up front so no prompt interrupts. After idling, the logo is
		// still animating and the library text is hidden; the text appears only later.
		OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.logo).getAnimation());
		assertFalse(shown(activity.libraryText));
		waitFor(() -> shown(activity.libraryText));
	}

	@Test
	public void rationaleIsExplainedBeforeThePermissionIsAsked() {

		// Because a rationale is due for the camera, an explanatory dialog titled Camera comes
		// first, and no permission is requested until its positive button is pressed.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		OpeningActivity activity = launch(new Intent(app(), OpeningActivity.class)).get();
		waitFor(() -> latestDialog() != null);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals("Camera", text(latestDialog(), androidx.appcompat.R.id.alertTitle));
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void failedGeoactivationOffersHelpAndRetry() {

		// NOWHERE matches no library, so geoactivation fails. The dialog offers help (neutral),
		// retry (negative) and manual activation (positive).
		ActivityController<OpeningActivity> controller = controllerAt("NOWHERE", new Intent(app(), OpeningActivity.class));
		OpeningActivity activity = controller.get();
		Dialog dialog = latestDialog();
		assertEquals("No library found nearby", text(dialog, androidx.appcompat.R.id.alertTitle));
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Uri.parse("https://www.gpshelp.example/android-gps.html"), nextStarted(activity).getData());

		comeBack(controller);
		// Coming back from the help page shows a new failure dialog, a different instance from the
		// first.
		waitFor(() -> latestDialog() != null && latestDialog() != dialog);
		// The location is moved to CPL before the retry, so the retry succeeds.
		setLocation("CPL");
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shown(activity.libraryText));
		assertEquals("Caltedor Public Library", activity.libraryText.getText().toString());
	}

	@Test
	public void geoactivationWaitsForAFixUntilItsTimeout() {

		// No location is set before launch, so the first attempt fails. After a retry, a fix that
		// arrives five seconds later is still accepted.
		grantPermissions();
		OpeningActivity activity = launch(new Intent(app(), OpeningActivity.class)).get();
		waitFor(() -> latestDialog() != null);
		assertEquals("No library found nearby", text(latestDialog(), androidx.appcompat.R.id.alertTitle));

		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		setLocation("CPL");
		waitFor(() -> shown(activity.libraryText));
	}

	@Test
	public void manualActivationFromTheWelcomeStateLeadsToTheAccount() {

		ActivityController<OpeningActivity> controller = controllerAt("NOWHERE", new Intent(app(), OpeningActivity.class));
		OpeningActivity activity = controller.get();
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown(activity.findViewById(R.id.welcome)));

		// The welcome state offers manual activation by library code through ActivateActivity.
		viewWithText(activity, "Start activation").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent activation = nextStarted(activity);
		assertEquals(ActivateActivity.class.getName(), activation.getComponent().getClassName());

		ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, activation).setup().get();
		TextView error = activate.findViewById(R.id.activation_error);
		((EditText) activate.findViewById(R.id.activation_code)).setText("XYZ");
		// An unknown code, XYZ, keeps the activation screen open and shows the error inline.
		viewWithText(activate, "Activate").performClick();
		waitFor(() -> shown(error));
		assertEquals("There is no library with the code XYZ.", error.getText().toString());
		assertFalse(activate.isFinishing());

		((EditText) activate.findViewById(R.id.activation_code)).setText("WRL");
		// A valid code, WRL, closes the activation screen, and the opening screen shows that
		// library once it is back in front.
		viewWithText(activate, "Activate").performClick();
		waitFor(activate::isFinishing);

		comeBack(controller);
		waitFor(() -> shown(activity.libraryText));
		assertEquals("Westridge Regional Library", activity.libraryText.getText().toString());
	}

	@Test
	public void accountShowsTheLibraryAndFeedbackUnlessHidden() {

		// CPL shows its branch, the feedback button and no patron, while NCU hides the feedback
		// button.
		OpeningActivity activity = openAt("CPL");
		assertEquals("Central Library", activity.branchText.getText().toString());
		assertTrue(shown(activity.feedbackButton));
		assertEquals("Not logged in", activity.patronText.getText().toString());

		OpeningActivity hidden = openAt("NCU");
		assertEquals("Northern College Libraries", hidden.libraryText.getText().toString());
		assertFalse(shown(hidden.feedbackButton));
	}

	@Test
	public void invalidSessionOffersRetry() {

		// SUS's service is suspended, so an error dialog with a Retry button appears. Retrying
		// shows a fresh dialog rather than closing the activity.
		OpeningActivity activity = openAt("SUS");
		Dialog dialog = latestDialog();
		assertEquals("Error", text(dialog, androidx.appcompat.R.id.alertTitle));
		assertEquals("This library's service is suspended. Please ask library staff.", text(dialog, android.R.id.message));
		assertEquals("Retry", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> latestDialog() != null && latestDialog() != dialog);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void libraryWithItsOwnAppOffersTheDownload() {

		// OLD's positive button opens the library's own app page and closes the opening screen.
		OpeningActivity activity = openAt("OLD");
		Dialog dialog = latestDialog();
		assertEquals("Your library has its own app", text(dialog, androidx.appcompat.R.id.alertTitle));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("https://apps.oldtown-library.example/meescan"), nextStarted(activity).getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sevenQuickTapsOnTheTitleTurnTestModeOn() {

		OpeningActivity activity = openAt("CPL");
		// After 4 quick taps the toast counts down the remaining 7 - 4 = 3 taps, and test mode is
		// not yet on.
		for (int tap = 1; tap <= 4; tap++) {

			viewWithText(activity, "Meescan").performClick();
		}
		assertEquals("3 more taps to activate test mode", ShadowToast.getTextOfLatestToast());
		assertFalse(MeescanApplication.permissions.testMode);
		for (int tap = 5; tap <= 7; tap++) {

			viewWithText(activity, "Meescan").performClick();
		}
		assertEquals("Test Mode Now Activated\n(transactions not real)", ShadowToast.getTextOfLatestToast());
		// The flag lives in the static MeescanApplication.permissions, and the library text still
		// appears after the gesture.
		assertTrue(MeescanApplication.permissions.testMode);
		waitFor(() -> shown(activity.libraryText));
	}

	@Test
	public void deepLinkLogsThePatronIn() {

		// patron_code and patron_pin in the link log the patron in. Full alpha on patronText is
		// waited for as the sign that the login has completed.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meescan://open?patron_code=21234000000017&patron_pin=1234"));
		OpeningActivity activity = controllerAt("CPL", link).get();
		waitFor(() -> shown(activity.patronText) && activity.patronText.getAlpha() == 1);
		assertEquals("Avery Chen", activity.patronText.getText().toString());
	}

	@Test
	public void deepLinkLogsAnSsoPatronIn() {

		// With patron_sso=true the link logs the patron in without a PIN.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meescan://open?patron_code=NC100200&patron_sso=true"));
		OpeningActivity activity = controllerAt("NCU", link).get();
		waitFor(() -> shown(activity.patronText) && activity.patronText.getAlpha() == 1);
		assertEquals("Drew Patel", activity.patronText.getText().toString());
	}

	@Test
	public void startGoesToLoginThenToTheMainOrOperationScreen() {

		OpeningActivity activity = openAt("CPL");
		// Without a patron, start opens login; with a CPL patron it opens MainActivity, and with
		// an NCU patron it opens OperationSelectActivity.
		activity.startButton.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meescan://open?patron_code=21234000000017&patron_pin=1234"));
		OpeningActivity loggedIn = controllerAt("CPL", link).get();
		waitFor(() -> loggedIn.patronText.getAlpha() == 1);
		loggedIn.startButton.performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(loggedIn).getComponent().getClassName());

		Intent offsite = new Intent(Intent.ACTION_VIEW, Uri.parse("meescan://open?patron_code=NC100200&patron_pin=tiger7"));
		OpeningActivity operations = controllerAt("NCU", offsite).get();
		waitFor(() -> operations.patronText.getAlpha() == 1);
		operations.startButton.performClick();
		assertEquals(OperationSelectActivity.class.getName(), nextStarted(operations).getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentFromTheOpeningScreen() {

		OpeningActivity activity = openAt("CPL");
		activity.feedbackButton.performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(activity)).setup().get();
		((EditText) feedback.findViewById(R.id.comments)).setText("More study rooms, please");
		((EditText) feedback.findViewById(R.id.contact)).setText("reader@example.org");
		// Choosing Library staff is sent as user_type 1 in the JSON that the fake server records.
		viewWithText(feedback, "Library staff").performClick();
		viewWithText(feedback, "Send").performClick();
		waitFor(() -> latestDialog() != null);
		assertEquals("Thank you for your feedback!", text(latestDialog(), androidx.appcompat.R.id.alertTitle));
		assertEquals(1, server.feedback.size());
		assertEquals(1, server.feedback.get(0).optInt("user_type"));
		assertEquals("reader@example.org", server.feedback.get(0).optString("contact"));
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void emptyFeedbackShowsTheServersMessage() {

		openAt("CPL");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Sending with empty comments keeps the screen open, shows the message in a dialog and
		// records nothing in server.feedback.
		viewWithText(feedback, "Send").performClick();
		waitFor(() -> latestDialog() != null);
		assertEquals("Please enter your comments.", text(latestDialog(), android.R.id.message));
		assertFalse(feedback.isFinishing());
		assertTrue(server.feedback.isEmpty());
	}
}
