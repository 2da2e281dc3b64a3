/*
 * Runs the app's opening screen. After the first layout pass it plays or skips the intro
 * animation, then beginStartup clears the session and chains the camera permission, the Bluetooth
 * and location permissions, and a location-based geoactivation check. The chain ends in either the
 * welcome view or the account view, whose loading LoginResultCallback continues. Permission
 * requests return through onRequestPermissionsResult to one stored callback per permission type.
 * checkPending lets beginStartup run once per request, and awaitingPermission stops onRestart from
 * rerunning the check while a permission request or location check is outstanding.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The screen that loads when the app is launched. This screen shows patron, branch and library names, then begins the activation process if needed or takes the user to the main screen.
 *
 */
public class OpeningActivity extends AppCompatActivity {

	private View parentView;
	private ImageView backgroundView;
	private TextView copyrightView;
	private ImageView logoView;
	private View welcomeView;
	private View accountView;
	ProgressBar patronProgress;
	TextView patronText;
	TextView patronTitle;
	ProgressBar branchProgress;
	TextView branchText;
	TextView branchTitle;
	private RelativeLayout branchInfo;
	ProgressBar libraryProgress;
	TextView libraryText;
	TextView libraryTitle;
	Button startButton;
	Button tryAgainButton;
	private TextView locationWarningText;
	private ProgressBar geoProgress;
	Button gpsHelpButton;
	ImageButton loginHistoryButton;
	ImageButton feedbackButton;

	/**
	 * The activity itself, kept as a Context for dialogs, intents and the helper callbacks.
	 */
	final Context context = this;

	/**
	 * Only the latest callback per permission is kept, so a second request of the same kind before
	 * the first result arrives replaces the first callback.
	 */
	private ResultCallback locationCallback;
	private ResultCallback cameraCallback;
	private ResultCallback bluetoothCallback;

	/**
	 * Request codes that onRequestPermissionsResult maps back to the stored callbacks.
	 */
	private final int requestLocation = 1;
	private final int requestCamera = 2;
	private final int requestBluetooth = 3;
	/**
	 * Request code for the login history screen, the only activity result that onActivityResult
	 * handles.
	 */
	private final int requestLoginHistory = 4;
	private boolean introFinished = false;      // Has the intro animation finished
	boolean checkPending = true;      // Is a library and/or patron check pending
	private Intent launchIntent;
	/**
	 * True only on a fresh launch that lacks a true no_animation extra; onCreate decides it.
	 */
	private boolean shouldAnimate = false;
	/**
	 * Set in onDestroy; asynchronous callbacks check it before they touch any views.
	 */
	boolean destroyed = false;
	boolean awaitingPermission = false;         // Is the app waiting on a permission request or a location check

	/**
	 * Patron details read from a deep link in onCreate; LoginResultCallback copies them into the
	 * session after a valid account load or clears them after a failed one.
	 */
	String patronCode = null;
	String patronPin = null;
	Boolean patronSso = false;
	String patronDisplayCode = null;

	/**
	 * Either plays the intro or jumps straight to its end state. Both paths set introFinished and
	 * call runStartupCheck, the static path at once and the animated path when the logo animation
	 * set ends.
	 */
	private void showIntroAnimation() {

		if (!shouldAnimate) {

			backgroundView.setAlpha(1);
			backgroundView.setVisibility(View.VISIBLE);
			copyrightView.setVisibility(View.INVISIBLE);
			// The end state matches the animation's result: the logo at the origin, scaled to 0.75
			// about its top-left pivot.
			logoView.setX(0);
			logoView.setY(0);
			logoView.setPivotX(0);
			logoView.setPivotY(0);
			logoView.setScaleX(0.75f);
			logoView.setScaleY(0.75f);
			logoView.setVisibility(View.VISIBLE);
			introFinished = true;
			runStartupCheck();

		}
		else {


			// Fade in the background
			Animation revealAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal);
			revealAnimation.setDuration(4000);
			backgroundView.startAnimation(revealAnimation);
			backgroundView.setVisibility(View.VISIBLE);

			// Fade out the copyright text
			Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide);
			hideAnimation.setStartOffset(1000);
			hideAnimation.setDuration(500);
			copyrightView.startAnimation(hideAnimation);
			copyrightView.setVisibility(View.VISIBLE);

			// Add the fade in animation for the logo being drawn
			AnimationSet animationSet = new AnimationSet(true);
			// Fill before and after hold the logo at its first frame during the offsets and at its
			// shrunken top-left position once the set ends.
			animationSet.setFillBefore(true);
			animationSet.setFillAfter(true);
			animationSet.setInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
			Animation fadeAnimation = new AlphaAnimation(0, 1);
			fadeAnimation.setDuration(500);
			animationSet.addAnimation(fadeAnimation);

			// Add the scaling animation for the logo shrinking to the top left
			Animation scalingAnimation = new ScaleAnimation(1, 0.75f, 1, 0.75f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			scalingAnimation.setDuration(500);
			scalingAnimation.setStartOffset(1000);
			animationSet.addAnimation(scalingAnimation);

			// Add the animation for the logo moving to the top left corner
			Animation movingAnimation = new TranslateAnimation(0, -logoView.getX(), 0, -logoView.getY());
			// The translation is by the negative of the logo's laid-out position, so it ends at
			// (0,0), e.g. a logo at x=200 moves 200 px left; this needs layout to be done, which
			// onCreate's global layout listener provides.
			movingAnimation.setDuration(500);
			movingAnimation.setStartOffset(1000);
			animationSet.addAnimation(movingAnimation);

			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {

					introFinished = true;
					runStartupCheck();

				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// Start the animation
			logoView.startAnimation(animationSet);
			logoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Showing the warning makes it pulse by fading from 0 to 1 over 1.5 s and reversing
	 * indefinitely; hiding it clears that animation before setting GONE.
	 */
	private void setLocationWarningVisible(boolean visible) {

		if (visible) {

			locationWarningText.setVisibility(View.VISIBLE);
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(1500);
			animation.setStartOffset(0);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(Animation.INFINITE);
			locationWarningText.startAnimation(animation);
		} else {

			locationWarningText.clearAnimation();
			locationWarningText.setVisibility(View.GONE);
		}
	}

	private void showWelcomeState() {

		resetViews();
		// Runtime permission checks apply only from API 23; below that the location warning never
		// shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			final boolean hasLocationAccess = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (!hasLocationAccess) {

				setLocationWarningVisible(true);
			}
		}
		welcomeView.setVisibility(View.VISIBLE);
	}

	private void showAccountState() {

		resetViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			final boolean hasLocationAccess = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (!hasLocationAccess) {

				setLocationWarningVisible(true);
			}
		}

		accountView.setVisibility(View.VISIBLE);

		final SessionManager session = SessionManager.getInstance();
		// needsRefresh is cleared before loading, and the library spinner shows only for an
		// unactivated session until LoginResultCallback hides it.
		session.needsRefresh = false;
		if (!session.activated) {
			libraryProgress.setVisibility(View.VISIBLE);
		}
		// Loading continues in LoginResultCallback, which reads this activity's views and patron
		// fields.
		session.loadAccount(new LoginResultCallback(this, session));
	}

	private void requestBluetoothPermission(ResultCallback callback) {

		// First check if the app is already allowed to access the Bluetooth
		bluetoothCallback = callback;
		if (MeescanApplication.permissions.hasBluetoothAccess(context)) {

			callback.onResult(true);
		} else {

			// Is the Bluetooth permission explanation needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_SCAN)) {

				// Display the explanation dialog, and then continue with the request
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.permission_blescan_title));
				builder.setMessage(getString(R.string.permission_blescan));
				// The OK button has no listener; the request is made on dismiss, so every way of
				// closing the dialog, back included, still leads to the system request.
				builder.setPositiveButton(R.string.permission_blescan_ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						// Set before asking so onRestart does not rerun the startup check while
						// the request is outstanding; onRequestPermissionsResult clears it.
						awaitingPermission = true;
						requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, requestBluetooth);
					}
				});
				builder.show();
			} else {

				// No explanation required, request permission now
				awaitingPermission = true;
				requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, requestBluetooth);
			}
		}
	}

	/**
	 * Follows the same pattern as requestBluetoothPermission, for the camera.
	 */
	private void requestCameraPermission(ResultCallback callback) {

		// First check if the app is already allowed to access the camera
		cameraCallback = callback;
		if (MeescanApplication.permissions.hasCameraAccess(context)) {

			callback.onResult(true);
		} else {

			// Is the camera permission explanation needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {

				// Display the explanation dialog, and then continue with the request
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.permission_camera_title));
				builder.setMessage(getString(R.string.permission_camera));
				builder.setPositiveButton(R.string.permission_camera_ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						awaitingPermission = true;
						requestPermissions(new String[]{android.Manifest.permission.CAMERA}, requestCamera);
					}
				});
				builder.show();
			} else {

				// No explanation required, request permission now
				awaitingPermission = true;
				requestPermissions(new String[]{android.Manifest.permission.CAMERA}, requestCamera);
			}
		}
	}

	/**
	 * Follows the same flow for fine location, and is package-visible because
	 * BranchPermissionCallback calls it too.
	 */
	final void requestLocationPermission(ResultCallback callback) {

		// First check if the app is already allowed to access the location
		locationCallback = callback;
		if (MeescanApplication.permissions.hasLocationAccess(context)) {

			callback.onResult(true);
		} else {

			// Is the location permission explanation needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

				// Display the explanation dialog, and then continue with the request
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.permission_location_title));
				builder.setMessage(getString(R.string.permission_location));
				builder.setPositiveButton(R.string.permission_location_ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						awaitingPermission = true;
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestLocation);
					}
				});
				builder.show();
			} else {

				// No explanation required, request permission now
				awaitingPermission = true;
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestLocation);
			}
		}
	}

	/**
	 * Multi-branch libraries go through permission requests and a beacon scan and answer later.
	 * Otherwise the answer is immediate: never at a branch, with the sole branch's name when
	 * exactly one exists and null otherwise, e.g. three branches without multiBranch give null.
	 */
	final void checkBranchStatus(final int timeoutMillis, final BranchCallback callback) {

		if (SessionManager.getInstance().multiBranch) {

			// Check if the user is at a branch
			requestBluetoothPermission(new BranchPermissionCallback(this, this, timeoutMillis, callback));
		} else {

			String branchSelected = null;
			if (SessionManager.getInstance().branches.size() == 1) {

				// There is only one branch, so use it
				branchSelected = SessionManager.getInstance().branches.get(0).name;
			}
			callback.onBranchLoaded(false, branchSelected);
		}
	}

	final boolean hasPatronCode() {

		return patronCode != null;
	}

	final void clearPatronInfo() {

		patronCode = null;
		patronPin = null;
		patronSso = false;
		patronDisplayCode = null;
	}

	private void startActivation() {

		// The launch is posted to the handler, so it runs after the current click handling
		// returns.
		new Handler().post(
			new Runnable() {
				public void run() {

					Intent newIntent = new Intent(context, ActivateActivity.class);
					startActivityForResult(newIntent, 1);
				}
			}
		);
	}

	/**
	 * Does nothing unless checkPending is true, so callers that want a rerun set checkPending
	 * first.
	 */
	final void runStartupCheck() {

		beginStartup(false);
	}

	private void beginStartup(boolean activateTestMode) {

		if (checkPending) {

			// Clearing the flag first makes a second call do nothing until some path sets it true
			// again.
			checkPending = false;

			// Reset the test mode activation counter
			lastTapTime = 0;
			tapCount = 0;

			// Test mode is set on every run, so an ordinary rerun through runStartupCheck turns
			// test mode off again.
			MeescanApplication.permissions.testMode = activateTestMode;

			// Clear current session information in case we are coming back from another screen
			SessionManager.getInstance().clearSession();

			welcomeView.setVisibility(View.INVISIBLE);
			accountView.setVisibility(View.INVISIBLE);

			// The posted chain asks for camera permission, then runs the geoactivation check
			// whether or not the camera was granted, and ends in one of the two views.
			new Handler().post(
				new Runnable() {
					public void run() {

						// Check camera access
						requestCameraPermission(new ResultCallback() {
							@Override
							public void onResult(boolean isGranted) {

								// Check whether the app should geoactivate
								checkLocationEnabled(new ResultCallback() {
									@Override
									public void onResult(boolean isGranted) {

										if (SessionManager.getInstance().isGeoActivated()) {

											// Library is activated, so skip the welcome and go straight to the account summary
											showAccountState();
										}
										else {

											showWelcomeState();
										}
									}
								});
							}
						});
					}
				});
		}
	}

	/**
	 * Hides every status view except branchInfo, which it makes visible, and stops the location
	 * warning animation.
	 */
	private void resetViews() {

		patronProgress.setVisibility(View.INVISIBLE);
		patronText.setVisibility(View.INVISIBLE);
		patronTitle.setVisibility(View.INVISIBLE);
		branchProgress.setVisibility(View.INVISIBLE);
		branchText.setVisibility(View.INVISIBLE);
		branchTitle.setVisibility(View.INVISIBLE);
		branchInfo.setVisibility(View.VISIBLE);
		libraryProgress.setVisibility(View.INVISIBLE);
		libraryText.setVisibility(View.INVISIBLE);
		libraryTitle.setVisibility(View.INVISIBLE);
		startButton.setVisibility(View.INVISIBLE);
		welcomeView.setVisibility(View.INVISIBLE);
		accountView.setVisibility(View.INVISIBLE);
		tryAgainButton.setVisibility(View.GONE);
		geoProgress.setVisibility(View.INVISIBLE);
		gpsHelpButton.setVisibility(View.GONE);
		loginHistoryButton.setVisibility(View.GONE);
		feedbackButton.setVisibility(View.GONE);

		setLocationWarningVisible(false);
	}

	final void openMainActivity() {

		Intent launchIntent = new Intent(this, MainActivity.class);
		startActivity(launchIntent);
		// The transition override comes right after startActivity so that it applies to that
		// launch.
		overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
	}

	private void checkGeoActivation(final ResultCallback callback) {

		final Activity activity = this;

		final Resources appResources = MeescanApplication.getAppContext().getResources();
		// getIdentifier returns 0 when no library_code string resource exists; a non-zero id means
		// the library is built in, so geoactivation is skipped and false is reported.
		final int libraryCodeId = appResources.getIdentifier("library_code", "string", context.getPackageName());

		// Check for a library code in the app
		if (libraryCodeId != 0) {

			// The app already has a library code, so skip geoactivation
			callback.onResult(false);
		} else {

			// Request bluetooth then location access to check whether this app should activate
			requestBluetoothPermission(new ResultCallback() {
				@Override
				public void onResult(boolean granted) {

					// Location is requested whatever Bluetooth returned; only the location grant
					// decides whether the position check runs.
					requestLocationPermission(new ResultCallback() {
						@Override
						public void onResult(boolean granted) {

							// Without location access the callback gets true, and
							// GeoActivationCallback then passes it on if the session is already
							// geoactivated or shows its failure dialog otherwise.
							if (granted) {

								// Check if the library is close enough to be activated
								geoProgress.setVisibility(View.VISIBLE);
								// The flag also covers the position check, so onRestart does not
								// restart the chain while it runs.
								awaitingPermission = true;
								// The timeout is 3 s when the session is already geoactivated and
								// 10 s otherwise.
								int timeoutMillis = SessionManager.getInstance().isGeoActivated() ? 3000 : 10000;
								new LocationChecker().check(activity, timeoutMillis, 500.0, new ResultCallback() {

									@Override
									public void onResult(boolean activated) {

										awaitingPermission = false;
										geoProgress.setVisibility(View.INVISIBLE);
										callback.onResult(activated);
									}
								});
							} else {

								// Access is not granted, so fall through to the landing page
								callback.onResult(true);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Every caller's callback is wrapped, so a failed geoactivation shows the retry dialog before
	 * the callback runs.
	 */
	final void checkLocationEnabled(final ResultCallback callback) {

		checkGeoActivation(
			new GeoActivationCallback(this, callback, this)
		);
	}

	/**
	 * Acts only for an activated session: it clears the current patron, then opens a screen; an
	 * unactivated session opens nothing.
	 */
	private void navigateAfterLogin() {

		Intent nextIntent = null;
		final SessionManager session = SessionManager.getInstance();
		if (session.activated) {

			SessionManager.getInstance().setPatronCode(null);
			SessionManager.getInstance().setPatronDisplayCode(null);
			SessionManager.getInstance().setAuthToken(null);
			SessionManager.getInstance().setPatronPin(null);
			SessionManager.getInstance().setSso(false);
			// Both branches lead to LoginActivity whenever a branch is selected, and
			// BranchSelectActivity is reached only when none is selected.
			if (session.multiBranch && session.selfService && (session.getSelectedBranch() != null)) {

				nextIntent = new Intent(context, LoginActivity.class);
			} else {

				if (session.getSelectedBranch() == null) {

					// No branch is selected, so show the branch selection screen
					nextIntent = new Intent(context, BranchSelectActivity.class);
				} else {

					// A branch is already selected, so show the login screen
					nextIntent = new Intent(context, LoginActivity.class);
				}
			}
		}

		if (nextIntent != null) {

			startActivity(nextIntent);
		}
	}

	private final long tapWindowMillis = 1000;   // Maximum time allowed between taps to activate test mode
	private final long testModeTaps = 7;          // Number of taps needed within the test mode tap window
	/**
	 * From the fourth tap on, a toast counts down the taps that remain.
	 */
	private final long hintTaps = 4;

	private long lastTapTime = 0;                 // When was the activity title last tapped
	private int tapCount = 0;                     // Number of taps since the last timeout for test mode
	private Toast testModeToast = null;           // Reference to the most recent toast

	@SuppressLint("DefaultLocale")
	public void onActivateTestMode(View view) {

		// Taps are ignored once test mode is on.
		if (!MeescanApplication.permissions.testMode) {

			final long currentTime = System.currentTimeMillis();
			// A gap of more than one second restarts the count, e.g. taps at 0, 0.9 and 2.5 s
			// count 1, 2, then 1 again.
			if (currentTime - lastTapTime > tapWindowMillis) {

				tapCount = 0;
			}
			lastTapTime = currentTime;
			tapCount++;

			if (tapCount >= testModeTaps) {

				// If showing another toast cancel it, otherwise they will queue up and remain displayed after test mode is activated
				if (testModeToast != null) {

					testModeToast.cancel();
				}
				testModeToast = Toast.makeText(this, "Test Mode Now Activated\n(transactions not real)", Toast.LENGTH_LONG);
				testModeToast.show();
				// Clearing the branch and setting checkPending force a full startup rerun with
				// test mode on.
				SessionManager.getInstance().setBranchStatus(null);
				checkPending = true;
				beginStartup(true);
			} else if (tapCount >= hintTaps) {

				// If showing another toast cancel it, otherwise they will queue up and remain displayed after test mode is activated
				if (testModeToast != null) {

					testModeToast.cancel();
				}
				// e.g. after 5 taps, 7 minus 5 gives "2 more taps".
				testModeToast = Toast.makeText(this, String.format("%d more taps to activate test mode", testModeTaps - tapCount), Toast.LENGTH_SHORT);
				testModeToast.show();
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results without data are ignored, so a login history screen that closes without a result
		// changes nothing.
		if (data != null) {
			switch (requestCode) {
				case requestLoginHistory:
					if (resultCode == RESULT_OK) {

						// Index of the selected login, or -1 for a login request and -2 for a log out request
						final long index = data.getLongExtra("ca.caltedor.meescan.login_history_result", -999);
						if (index == -1) {

							// This was a go to login request
							navigateAfterLogin();
						} else if (index == -2) {

							// This was a log out request
							String loggedOutName = SessionManager.getInstance().getDisplayName();
							// The confirmation title uses the first non-empty value among the
							// display name, the patron name and the patron code.
							if (TextUtils.isEmpty(loggedOutName)) {

								loggedOutName = SessionManager.getInstance().getPatronName();
								if (TextUtils.isEmpty(loggedOutName)) {

									loggedOutName = SessionManager.getInstance().getPatronCode();
								}
							}
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);
							String title = getString(R.string.log_out, loggedOutName);
							builder.setTitle(title);
							builder.setMessage(getString(R.string.are_you_sure));
							builder.setNegativeButton(R.string.logout_no, null);
							builder.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The history entry is removed only when a patron code exists,
									// but the session's patron fields are cleared either way.
									final String patronToRemove = SessionManager.getInstance().getPatronCode();
									if (!TextUtils.isEmpty(patronToRemove)) {

										LoginHistoryStore.getInstance().remove(patronToRemove);
									}

									// Reset the current patron information
									SessionManager session = SessionManager.getInstance();
									session.setPatronCode(null);
									session.setPatronDisplayCode(null);
									session.setAuthToken(null);
									session.setPatronPin(null);
									session.setAccountType(null);
									session.setAccountId(null);
									session.setSso(false);

									// Update the text
									patronText.setText(getString(R.string.patron_not_logged_in));
									patronText.setAlpha(0.4f);
									patronTitle.setAlpha(0.4f);
								}
							});
							builder.create().show();
						} else {

							// An existing login was selected, so load that patron and rerun the startup check
							final LoginHistoryEntry entry = LoginHistoryStore.getInstance().getEntries().get((int) index);
							SessionManager session = SessionManager.getInstance();
							session.setPatronCode(entry.patronCode);
							session.setPatronDisplayCode(entry.displayCode);
							session.setAuthToken(null);
							session.setPatronPin(entry.patronPin);
							session.setSso(entry.sso);
							session.setAccountType(entry.accountType);
							session.setAccountId(entry.accountId);
							checkPending = true;
							runStartupCheck();
						}
					}
					break;
			}
		}
	}

	public void onChangeBranches(View view) {

		final SessionManager session = SessionManager.getInstance();
		// Changing branches is offered only for activated libraries that are not multi-branch
		// self-service, and only when there is more than one branch to pick.
		if (session.activated && (!session.multiBranch || !session.selfService)) {

			// Allow the user to go back to the branch selection activity when there is a choice of branches
			if (session.branches.size() > 1) {

				Intent nextIntent = new Intent(context, BranchSelectActivity.class);
				startActivity(nextIntent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Load the activity from the XML layout
		super.onCreate(savedInstanceState);

		launchIntent = getIntent();
		setContentView(R.layout.activity_opening);

		parentView = findViewById(R.id.parent);

		// Get references to any views that need changing
		backgroundView = findViewById(R.id.background);
		copyrightView = findViewById(R.id.copyright);
		logoView = findViewById(R.id.logo);
		welcomeView = findViewById(R.id.welcome);
		accountView = findViewById(R.id.account);

		TextView welcomeText = welcomeView.findViewById(R.id.text);
		logoView.setMaxWidth(100);
		ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
		// Logo width is scaled to keep the drawable's aspect ratio at the layout height, e.g. a
		// 400x100 drawable with height 50 gets round(400 / (100/50)) = 200; this needs a fixed
		// pixel height in the layout.
		layoutParams.width = Math.round(logoView.getDrawable().getIntrinsicWidth() / ((float) logoView.getDrawable().getIntrinsicHeight() / layoutParams.height));
		logoView.setLayoutParams(layoutParams);
		logoView.requestLayout();
		// FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument form.
		welcomeText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.welcome_text), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.welcome_text)));

		patronProgress = findViewById(R.id.progress_patron);
		patronText = findViewById(R.id.patron);
		patronTitle = findViewById(R.id.patron_title);
		branchProgress = findViewById(R.id.progress_branch);
		branchText = findViewById(R.id.branch);
		branchInfo = findViewById(R.id.branch_info);
		branchTitle = findViewById(R.id.branch_title);
		libraryProgress = findViewById(R.id.progress_library);
		libraryText = findViewById(R.id.library);
		libraryTitle = findViewById(R.id.library_title);
		startButton = findViewById(R.id.start);
		tryAgainButton = findViewById(R.id.try_again);
		locationWarningText = findViewById(R.id.location_disabled_warning);
		geoProgress = findViewById(R.id.progress_geoactivating);
		gpsHelpButton = findViewById(R.id.gps_help);
		loginHistoryButton = findViewById(R.id.loginHistoryButton);
		feedbackButton = findViewById(R.id.sendFeedback);

		Uri deeplink = getIntent().getData();
		if (deeplink != null) {

			// Check it is hierarchical
			if (deeplink.isHierarchical()) {

				patronCode = deeplink.getQueryParameter("patron_code");
				patronPin = deeplink.getQueryParameter("patron_pin");
				// Boolean.valueOf gives true only for "true" in any letter case, and false for a
				// missing or other value.
				patronSso = Boolean.valueOf(deeplink.getQueryParameter("patron_sso"));
				patronDisplayCode = deeplink.getQueryParameter("patron_display_code");
				Log.i("Opening", "Activated by app link. patron_code=" + patronCode + ", patron_display_code=" + patronDisplayCode + ", patron_sso=" + patronSso);
			}
		}

		resetViews();

		// Lets the layout extend behind the system bars.
		getWindow().getDecorView().setSystemUiVisibility(
			      View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		introFinished = false;
		// A restored instance never replays the intro; a fresh launch plays it unless the
		// no_animation extra is true.
		if (savedInstanceState != null) {

			shouldAnimate = false;
		} else {

			if (launchIntent != null) {

				shouldAnimate = !launchIntent.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false);
			} else {

				shouldAnimate = true;
			}
		}
		checkPending = true;

		// Listen for the full activity layout being completed
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					// The listener removes itself so the intro runs once; waiting for the first
					// layout pass matters because the animation reads the logo's laid-out
					// position.
					parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// First check if the background animation should be run
					if (!introFinished) {

						showIntroAnimation();
					}
				}
			});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		destroyed = true;       // Flag this possible change to all Runnables running in a thread
	}

	public void onGpsHelp(View view) {

		// Show the help page for setting the location services
		openLocationSettings();
	}

	/**
	 * When the users taps on the login history button
	 */
	public void onLoginHistoryButton(View view) {

		Intent loginHistoryIntent = new Intent(this, LoginHistoryActivity.class);
		startActivityForResult(loginHistoryIntent, requestLoginHistory);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// awaitingPermission is cleared before dispatch for every request code, and an empty
		// result array reaches the callback as false.
		awaitingPermission = false;
		switch (requestCode) {
			case requestLocation: {

				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					locationCallback.onResult(true);
				} else {

					locationCallback.onResult(false);
				}
				return;
			}
			case requestCamera: {

				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					cameraCallback.onResult(true);
				} else {

					cameraCallback.onResult(false);
				}
				return;
			}
			case requestBluetooth: {

				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					bluetoothCallback.onResult(true);
				} else {

					bluetoothCallback.onResult(false);
				}
				return;
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// On return from another screen the startup check reruns, unless a permission request or
		// location check is still outstanding, in which case that request's callback continues the
		// chain.
		if (!awaitingPermission) {

			checkPending = true;
			runStartupCheck();
		}
	}

	public void onSendFeedbackButton(View view) {

		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.pop_up, R.anim.stay);
	}

	public void onStartActivationButton(View view) {

		welcomeView.setVisibility(View.INVISIBLE);
		startActivation();
	}

	public void onStartButton(View v) {

		// Show the next screen depending on the activation, branch and patron state
		Intent nextIntent = null;
		final SessionManager session = SessionManager.getInstance();
		// Activation, then branch, then patron load are checked in that order, and the first
		// missing one picks the screen, e.g. activated with a branch but no patron opens
		// LoginActivity.
		if (!session.activated) {

			// This is a location that is not activated on this device, so switch to the activation page
			nextIntent = new Intent(context, ActivateActivity.class);
		} else if (session.getSelectedBranch() == null) {

			// No branch is selected, so show the branch selection screen
			nextIntent = new Intent(context, BranchSelectActivity.class);
		} else if (!session.patronLoaded) {

			// A branch is already selected, so show the login screen
			nextIntent = new Intent(context, LoginActivity.class);
		} else {

			// Show the operation select screen when needed, otherwise go straight to the main screen
			if (SessionManager.getInstance().hasOperation()) {

				nextIntent = new Intent(context, OperationSelectActivity.class);
			} else {

				// openMainActivity starts the screen itself and leaves nextIntent null, so nothing
				// else is started.
				openMainActivity();
			}
		}

		if (nextIntent != null) {

			startActivity(nextIntent);
		}
	}

	public void onTryAgainButton(View view) {

		// checkPending is set first, since runStartupCheck does nothing without it.
		checkPending = true;
		runStartupCheck();
	}

	public void openLocationSettings() {

		// Opens an external help page in any app that handles ACTION_VIEW, not the device's
		// location settings screen.
		Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gpshelp.example/android-gps.html"));
		startActivity(helpIntent);
	}
}
