/*
 * Builds and shows an alert with a single OK button that only dismisses it.
 */
package ca.caltedor.meescan;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;

/**
 * Tells the patron that the account is locked, and for how long.
 */
class LockoutDialog {

	void show(Context context, double hours) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.lockout_title);
		// At most one decimal and no trailing zero: 2.0 shows as 2 and 1.5 as 1.5.
		builder.setMessage(context.getString(R.string.lockout_text, new DecimalFormat("0.#").format(hours)));
		builder.setPositiveButton(R.string.error_ok, null);
		builder.show();
	}
}
