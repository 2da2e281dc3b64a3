/*
 * LocationChecker.check and SessionManager.locate report through it.
 */
package ca.caltedor.meescan;

/**
 * Answer of a permission request or a check that either succeeds or fails.
 */
interface ResultCallback {

	void onResult(boolean result);
}
