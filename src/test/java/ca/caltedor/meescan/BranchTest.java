/*
 * Drives OpeningActivity through beacon-based branch detection and the branch selection screen.
 * Each test places fake beacons with beaconNearby, opens the screen for a library code through
 * openAt or controllerAt, and then reads branchText and the buttons. A beacon placed after the
 * screen has opened counts only once tryAgainButton is pressed, and updates that arrive later are
 * awaited with waitFor.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

public class BranchTest extends ScreenTestBase {

	/**
	 * Each id has three colon-separated parts; LAW and SCIENCE share the first two and differ only
	 * in the last, while HARBOUR differs in all three.
	 */
	static final String LAW = "f7826da6-4fa2-4e98-8024-bc5b71e0893e:100:1";
	static final String SCIENCE = "f7826da6-4fa2-4e98-8024-bc5b71e0893e:100:2";
	static final String HARBOUR = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:7:1";

	@Test
	public void strongestBeaconOfABranchSelectsIt() {

		// The -40 beacon is the strongest but matches no branch, so it is passed over; of the two
		// matching ones, -60 beats -80 and Science wins.
		beaconNearby("00000000-0000-0000-0000-000000000000:1:1", -40);
		beaconNearby(LAW, -80);
		beaconNearby(SCIENCE, -60);
		OpeningActivity activity = openAt("NCU");
		assertEquals("Science Library", activity.branchText.getText().toString());
		assertEquals(1f, activity.branchText.getAlpha(), 0);
	}

	@Test
	public void withoutABeaconOffsiteIsUsedWhereTheLibraryAllowsIt() {

		OpeningActivity activity = openAt("NCU");
		assertEquals("OFFSITE", activity.branchText.getText().toString());
		assertTrue(shown(activity.startButton));
	}

	@Test
	public void withoutABeaconOrOffsiteThePatronIsNotAtABranch() {

		OpeningActivity activity = openAt("BAY");
		assertEquals("You are not at a branch", activity.branchText.getText().toString());
		assertFalse(shown(activity.startButton));
		assertTrue(shown(activity.gpsHelpButton));
		activity.gpsHelpButton.performClick();
		assertEquals(Uri.parse("https://www.gpshelp.example/android-gps.html"), nextStarted(activity).getData());

		// This beacon is added after the screen has settled, so only the retry tap below sees it,
		// and the label changes asynchronously.
		beaconNearby(HARBOUR, -70);
		activity.tryAgainButton.performClick();
		waitFor(() -> "Harbour Branch".contentEquals(activity.branchText.getText()));
		assertTrue(shown(activity.startButton));
	}

	@Test
	public void noBeaconScanOnADeviceOfUnknownMake() {

		// Even with HARBOUR in range, a device of this make gets no branch from beacons.
		ShadowBuild.setManufacturer("unknown");
		beaconNearby(HARBOUR, -70);
		OpeningActivity activity = openAt("BAY");
		assertEquals("You are not at a branch", activity.branchText.getText().toString());
	}

	@Test
	public void startAndChangeBranchesOpenTheBranchSelectScreen() {

		// WRL opens with no branch selected, so start leads to the selection screen instead of
		// login.
		ActivityController<OpeningActivity> controller = controllerAt("WRL", new Intent(app(), OpeningActivity.class));
		OpeningActivity activity = controller.get();
		assertEquals("No branch selected", activity.branchText.getText().toString());
		activity.startButton.performClick();
		Intent select = nextStarted(activity);
		assertEquals(BranchSelectActivity.class.getName(), select.getComponent().getClassName());

		BranchSelectActivity branches = Robolectric.buildActivity(BranchSelectActivity.class, select).setup().get();
		ListView list = (ListView) viewWithText(branches, "North Branch").getParent();
		// The list is found as the parent of the North Branch row, and position 1 is its second
		// row; picking it should make South Branch current once the opening screen is back in
		// front.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(branches.isFinishing());
		comeBack(controller);
		waitFor(() -> "South Branch".contentEquals(activity.branchText.getText()));

		activity.findViewById(R.id.branch_info).performClick();
		assertEquals(BranchSelectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Once a branch is chosen, branch_info still opens the selector, but start moves on to
		// login.
		activity.startButton.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void selfServiceMultiBranchLibraryHasNoBranchChoice() {

		OpeningActivity activity = openAt("NCU");
		activity.findViewById(R.id.branch_info).performClick();
		// For NCU a tap on branch_info starts no activity at all.
		assertEquals(null, nextStarted(activity));
	}
}
