package avi.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio item that the player reports with its playback state.
 */
public class AudioItem implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
