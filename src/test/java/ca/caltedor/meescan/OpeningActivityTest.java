package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OpeningActivityTest extends ScreenTestBase {

	@Test
	public void launchAsksCameraBluetoothAndLocationInTurnThenGeoactivates() {

		setLocation("CPL");
		OpeningActivity activity = launch(new Intent(app(), OpeningActivity.class));
		String[][] asked = {{Manifest.permission.CAMERA}, {Manifest.permission.BLUETOOTH_SCAN}, {Manifest.permission.ACCESS_FINE_LOCATION}};
		int[] codes = {2, 3, 1};
		for (int i = 0; i < asked.length; i++) {

			final int code = codes[i];
			waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null && shadowOf(activity).getLastRequestedPermission().requestCode == code);
			assertEquals(asked[i][0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
			answerPermission(activity, code, asked[i][0], true);
		}
		waitFor(() -> shown(activity.libraryText));
		assertEquals("Caltedor Public Library", activity.libraryText.getText().toString());
	}
}
