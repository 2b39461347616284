package avi.matchmaker;

/**
 * The audio player, as far as the app reads its broadcasts.
 */
public class AudioPlayer {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused, Completed
	}
}
