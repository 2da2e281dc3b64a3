/*
 * sendFeedback answers through it on the main thread; errorMessage is empty when the reply has no
 * message.
 */
package ca.caltedor.meescan;

/**
 * Answer of sending feedback, with the server's message when it failed.
 */
interface FeedbackCallback {

	void onResult(boolean success, String errorMessage);
}
