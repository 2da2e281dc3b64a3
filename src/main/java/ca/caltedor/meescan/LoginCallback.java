/*
 * checkLogin answers through it on the main thread; blockHours is 0 when the reply has none.
 */
package ca.caltedor.meescan;

/**
 * Answer of a patron check or login: the patron's name on success, the server's message otherwise,
 * and how many hours the account stays locked (0 when it is not).
 */
interface LoginCallback {

	void onResult(boolean success, String message, double blockHours);
}
