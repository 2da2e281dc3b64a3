/*
 * Captures the application context when the process starts, for singletons such as SessionManager
 * and LoginHistoryStore that read it in their field initialisers. It also offers one shared
 * Permissions object for runtime permission checks.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The application: holds the application context and the runtime permission checks.
 */
public class MeescanApplication extends Application {

	/**
	 * Null until onCreate runs, so anything that reads it earlier gets null.
	 */
	private static Context appContext;

	public static final Permissions permissions = new Permissions();

	public static Context getAppContext() {

		return appContext;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		appContext = getApplicationContext();
	}

	/**
	 * Which runtime permissions the app holds, and whether test mode is on (transactions not real).
	 */
	public static class Permissions {

		/**
		 * Shared by the whole process; it starts false.
		 */
		public boolean testMode = false;

		private boolean isGranted(Context context, String permission) {

			// Only checks whether the permission is granted; nothing here requests it.
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		}

		public boolean hasCameraAccess(Context context) {

			return isGranted(context, Manifest.permission.CAMERA);
		}

		public boolean hasLocationAccess(Context context) {

			return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
		}

		public boolean hasBluetoothAccess(Context context) {

			// Before Android 12 scanning needs no runtime permission beyond location
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
		}
	}
}
