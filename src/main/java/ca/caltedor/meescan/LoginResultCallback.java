/*
 * Handles the library account load that showAccountState starts, and drives the account screen
 * from its result. A failed load shows an error or custom-app download dialog and discards patron
 * details taken from a deep link. A valid load copies those details into the session and shows the
 * library name, then asks checkBranchStatus for the branch. Unless the user is a self-service
 * patron away from any branch, it then asks the session to check the patron. Each stage updates
 * views owned by OpeningActivity, and the destroyed flag stops work after the activity is gone.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class LoginResultCallback implements SessionCallback {
	final OpeningActivity activity;
	final SessionManager session;

	@Override
	public void onSessionLoaded(final boolean validSession, final String message, final String customAppUrl) {

		// The load completes asynchronously, so the activity may have been destroyed meanwhile,
		// and its views are then left alone.
		if (activity.destroyed) {

			return;
		}

		// Hide the progress meter
		activity.libraryProgress.setVisibility(View.INVISIBLE);

		if (!validSession) {

			// Set so that the retry or cancel path's runStartupCheck actually runs, because
			// beginStartup proceeds only while checkPending is true.
			activity.checkPending = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
			builder.setMessage(message);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.runStartupCheck();
				}
			});
			// A non-null customAppUrl turns the dialog into a download prompt: the title and
			// button text change, and the button opens the URL and finishes this activity instead
			// of retrying.
			builder.setTitle(activity.getString(customAppUrl == null ? R.string.error_title : R.string.download_custom_app_title));
			builder.setPositiveButton(activity.getString(customAppUrl == null ? R.string.error_retry : R.string.download_now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (customAppUrl == null) {

						activity.runStartupCheck();
					} else {

						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customAppUrl)));
						activity.finish();
					}
				}
			});
			builder.show();
			// Deep-link patron details are dropped after a failed load, so a retry does not apply
			// them to the session.
			activity.clearPatronInfo();
		} else {

			if (activity.hasPatronCode()) {

				session.setPatronCode(activity.patronCode);
				session.setPatronDisplayCode(activity.patronDisplayCode);
				// The auth token is cleared so the session does not pair the deep-link patron with
				// a token set earlier.
				session.setAuthToken(null);
				session.setPatronPin(activity.patronPin);
				session.setSso(activity.patronSso);
			}

			// Display the library name
			activity.libraryText.setText(session.libraryName.replace("\\n", "\n"));
			activity.libraryText.setVisibility(View.VISIBLE);
			activity.libraryTitle.setVisibility(View.VISIBLE);

			// Display the info button if the library has not disabled feedback
			if (SessionManager.getInstance().getSettingInt("hide_feedback", 0) == 0) {

				// hide_feedback defaults to 0 when unset, so the button shows unless the library
				// sets a non-zero value.
				activity.feedbackButton.setVisibility(View.VISIBLE);
			}

			// Check if a branch is close to the user's current location
			if (session.multiBranch) {

				// Only multi-branch libraries clear the status and show the spinner, because
				// checkBranchStatus answers single-branch libraries immediately.
				session.setBranchStatus(null);
				activity.branchProgress.setVisibility(View.VISIBLE);
			}

			// timeoutSeconds is converted to milliseconds for the beacon scan, e.g. 5 becomes
			// 5000.
			activity.checkBranchStatus(session.timeoutSeconds * 1000, new BranchCallback() {
				@Override
				public void onBranchLoaded(Boolean atBranch, String name) {

					activity.branchProgress.setVisibility(View.INVISIBLE);

					// A reported name wins; otherwise OFFSITE is chosen only for a multi-branch
					// self-service library with the OFFSITE flag when no beacon placed the user at
					// a branch.
					if (name != null) {

						// Use the branch that was detected
						session.setBranchStatus(name);
					} else if (session.multiBranch && session.selfService && !atBranch && session.hasFlag("OFFSITE")) {
						// The user is not at a branch and the library allows offsite operations
						session.setBranchStatus("OFFSITE");
					}

					// Check if everything is ready to continue
					Branch branch = session.getSelectedBranch();
					if (branch != null) {

						activity.branchText.setText(branch.getLabel());
						activity.branchText.setVisibility(View.VISIBLE);
						activity.branchTitle.setVisibility(View.VISIBLE);
						// Full opacity marks a resolved value; 0.4 alpha marks a missing branch or
						// patron throughout this screen.
						activity.branchText.setAlpha(1);
						activity.branchTitle.setAlpha(1);
					} else {

						activity.branchText.setVisibility(View.VISIBLE);
						activity.branchTitle.setVisibility(View.VISIBLE);
						activity.branchText.setAlpha(0.4f);
						activity.branchTitle.setAlpha(0.4f);

						// Show a friendly error if the user is not at the branch
						if (!session.selfService || atBranch) {

							activity.branchText.setText(activity.getString(R.string.branch_not_selected));
						} else {

							activity.branchText.setText(activity.getString(R.string.not_at_branch));
							activity.tryAgainButton.setVisibility(View.VISIBLE);
							activity.gpsHelpButton.setVisibility(View.VISIBLE);
							// Returning here skips the patron check and leaves the start and
							// history buttons hidden; Try Again reruns the whole startup check.
							return;
						}
					}

					// A patron who is not logged in still gets the start and history buttons, so a
					// login can begin from here.
					if (!session.isPatronLoggedIn()) {

						activity.patronText.setText(activity.getString(R.string.patron_not_logged_in));
						activity.patronText.setVisibility(View.VISIBLE);
						activity.patronTitle.setVisibility(View.VISIBLE);
						activity.patronText.setAlpha(0.4f);
						activity.patronTitle.setAlpha(0.4f);
						activity.loginHistoryButton.setVisibility(View.VISIBLE);
						activity.startButton.setVisibility(View.VISIBLE);
					} else {

						// Check if the user is already logged in
						if (!session.patronLoaded) {

							activity.patronProgress.setVisibility(View.VISIBLE);
						}

						// checkPatron answers asynchronously, which is why its callback repeats
						// the destroyed check.
						session.checkPatron(activity.context, new LoginCallback() {
							@Override
							public void onResult(boolean validLogin, String name, double blockHours) {

								if (activity.destroyed) {
									return;
								}

								activity.patronProgress.setVisibility(View.INVISIBLE);
								activity.patronText.setVisibility(View.VISIBLE);
								activity.patronTitle.setVisibility(View.VISIBLE);
								activity.loginHistoryButton.setVisibility(View.VISIBLE);
								activity.startButton.setVisibility(View.VISIBLE);

								if (validLogin) {

									// Display the patron name
									activity.patronText.setText(session.getDisplayName());
									activity.patronText.setAlpha(1);
									activity.patronTitle.setAlpha(1);

									// Go straight to the main screen when there is login history
									if (SessionManager.getInstance().loginHistory.size() > 0) {
										// With a valid patron and a non-empty login history, the
										// account summary is skipped and the main screen opens
										// directly.
										activity.openMainActivity();
									}
								} else {

									// Display the patron was not logged in
									activity.patronText.setText(activity.getString(R.string.patron_not_logged_in));
									// A positive blockHours marks a lockout and is passed to
									// LockoutDialog as its duration; zero or less shows no dialog.
									activity.patronText.setAlpha(0.4f);
									activity.patronTitle.setAlpha(0.4f);

									// Check if the patron is blocked
									if (blockHours > 0.0) {

										// Show the account locked out dialog
										new LockoutDialog().show(activity.context, blockHours);
									}
								}
							}
						});
					}
				}

			});
		}
	}

	LoginResultCallback(OpeningActivity openingActivity, SessionManager sessionManager) {
		activity = openingActivity;
		session = sessionManager;
	}
}
