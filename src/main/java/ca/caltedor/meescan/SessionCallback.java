/*
 * activate answers through it on the main thread, after storing the code and account when valid.
 */
package ca.caltedor.meescan;

/**
 * Answer of loading the library account. An invalid session carries the server's message, and the
 * address of the library's own app where the server names one (null otherwise).
 */
interface SessionCallback {

	void onSessionLoaded(boolean validSession, String message, String customAppUrl);
}
