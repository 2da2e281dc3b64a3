/*
 * Tests how patrons are logged in, listed and logged out from the opening screen. linkedAt logs a
 * patron in through a deep link, and logIn logs a patron in through the login flow.
 * pickFromHistory runs LoginHistoryActivity and hands the chosen row back to the opening screen as
 * an activity result. LoginHistoryStore holds the patrons who have logged in, and logging out
 * removes an entry from it.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PatronTest extends ScreenTestBase {

	/**
	 * Waits for both the patron text and the start button because the link login completes
	 * asynchronously. The activity is returned whether or not the login succeeded.
	 */
	static OpeningActivity linkedAt(String place, String code, String pin) {

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meescan://open?patron_code=" + code + "&patron_pin=" + pin));
		OpeningActivity activity = controllerAt(place, link).get();
		waitFor(() -> shown(activity.patronText) && shown(activity.startButton));
		return activity;
	}

	@Test
	public void storedPatronWithAWrongPinIsNotLoggedIn() {

		// A wrong PIN from a link fails silently: no patron name appears and no dialog is shown.
		OpeningActivity activity = linkedAt("CPL", "21234000000017", "9999");
		assertEquals("Not logged in", activity.patronText.getText().toString());
		assertNull(latestDialog());
	}

	@Test
	public void blockedPatronSeesTheLockout() {

		// A locked account, unlike a wrong PIN, shows the lockout in a dialog.
		OpeningActivity activity = linkedAt("CPL", "21234000000025", "5678");
		assertEquals("Not logged in", activity.patronText.getText().toString());
		assertEquals("This account is locked. Please try again in 2.5 hours.",
			((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	/** Opens the history screen from the opening screen, taps the row, and hands its result back. */
	static void pickFromHistory(OpeningActivity opening, String row) {

		opening.loginHistoryButton.performClick();
		// The history screen is built from the same intent the opening screen started for a
		// result, so the result can be returned to that request.
		ShadowActivity.IntentForResult started = shadowOf(opening).getNextStartedActivityForResult();
		Activity history = Robolectric.buildActivity(LoginHistoryActivity.class, started.intent).setup().get();
		ListView list = history.findViewById(R.id.login_history_list);
		// The row's position is found from its text view and its id comes from the adapter, so the
		// click carries the same values a real tap would.
		int position = list.getPositionForView(viewWithText(history, row));
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		assertTrue(history.isFinishing());
		shadowOf(opening).receiveResult(started.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
	}

	@Test
	public void historyListsEachPatronOnceAndPickingOneGoesToTheMainScreen() {

		OpeningActivity opening = openAt("CPL");
		// Avery's code logs in twice, yet the list has one row per patron, followed by the fixed
		// Log in and Log out rows. Patron rows get ids 0 and 1 in first-login order, and the fixed
		// rows use -1 and -2.
		for (String[] patron : new String[][]{{"21234000000017", "1234"}, {"21234000000033", "4321"}, {"21234000000017", "1234"}}) {

			assertEquals(MainActivity.class.getName(), logIn(patron[0], patron[1]).getComponent().getClassName());
		}
		LoginHistoryActivity history = Robolectric.buildActivity(LoginHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.login_history_list);
		String[] rows = {"Avery Chen", "Casey Morgan", "Log in", "Log out"};
		long[] ids = {0, 1, -1, -2};
		assertEquals(rows.length, list.getCount());
		for (int i = 0; i < rows.length; i++) {

			assertEquals(rows[i], ((TextView) list.getChildAt(i)).getText().toString());
			assertEquals(ids[i], list.getItemIdAtPosition(i));
		}

		pickFromHistory(opening, "Casey Morgan");
		waitFor(() -> "Casey Morgan".contentEquals(opening.patronText.getText()));
		assertEquals(MainActivity.class.getName(), nextStarted(opening).getComponent().getClassName());
	}

	@Test
	public void logInRowGoesToTheLoginScreen() {

		OpeningActivity opening = openAt("CPL");
		pickFromHistory(opening, "Log in");
		assertEquals(LoginActivity.class.getName(), nextStarted(opening).getComponent().getClassName());
	}

	@Test
	public void logOutRowAsksThenRemovesThePatron() {

		openAt("CPL");
		logIn("21234000000033", "4321");
		logIn("21234000000017", "1234");
		ActivityController<OpeningActivity> controller = controllerAt("CPL", new Intent(app(), OpeningActivity.class));
		OpeningActivity opening = controller.get();
		// A fresh opening screen comes back with the most recent patron, Avery Chen, logged in.
		waitFor(() -> "Avery Chen".contentEquals(opening.patronText.getText()));

		// Log out asks about the current patron and, once confirmed, removes only that patron's
		// entry, leaving 21234000000033 in the store.
		pickFromHistory(opening, "Log out");
		Dialog dialog = latestDialog();
		assertEquals("Log out Avery Chen?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		OpeningActivityTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Not logged in", opening.patronText.getText().toString());
		assertEquals(1, LoginHistoryStore.getInstance().getEntries().size());
		assertEquals("21234000000033", LoginHistoryStore.getInstance().getEntries().get(0).patronCode);

		// After coming back the patron stays logged out, and patronText is shown dimmed rather
		// than at full alpha.
		comeBack(controller);
		waitFor(() -> shown(opening.startButton));
		assertEquals("Not logged in", opening.patronText.getText().toString());
		assertFalse(opening.patronText.getAlpha() == 1);
	}
}
