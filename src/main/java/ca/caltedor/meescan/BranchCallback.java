/*
 * atBranch is a boxed Boolean, so it can also hold null.
 */
package ca.caltedor.meescan;

/**
 * Answer of the branch check: whether the device is at a branch, and the branch to use (null for none).
 */
interface BranchCallback {

	void onBranchLoaded(Boolean atBranch, String name);
}
