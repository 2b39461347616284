package avi.matchmaker;

/**
 * The points of the ad flow at which a helper runs its pending action.
 */
public final class LoadState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_LOAD = 1;
	public static final int AFTER_SHOW = 2;
	public static final int AFTER_CLOSE = 3;
}
