/*
 * A Parcelable pair of a video id and a time, written and read as two ints in that fixed order, so
 * records can travel in Intents and Bundles.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A flag stored for a clip: the playback position in ms at which it was placed.
 */
public class ClickRecord implements Parcelable {

    private final int videoId;
    private final int timeInMillis;

    public ClickRecord(int videoId, int timeInMillis) {
        this.videoId = videoId;
        this.timeInMillis = timeInMillis;
    }

    protected ClickRecord(Parcel in) {
        // Java evaluates arguments left to right, so videoId is read first, matching the order
        // writeToParcel writes them.
        this(in.readInt(), in.readInt());
    }

    public int getVideoId() {
        return videoId;
    }

    public int getTimeInMillis() {
        return timeInMillis;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoId);
        dest.writeInt(timeInMillis);
    }

    /**
     * Parcel looks up this static CREATOR field to rebuild instances. newArray supplies typed
     * arrays of the given size.
     */
    public static final Creator<ClickRecord> CREATOR = new Creator<ClickRecord>() {
        @Override
        public ClickRecord createFromParcel(Parcel in) {
            return new ClickRecord(in);
        }

        @Override
        public ClickRecord[] newArray(int size) {
            return new ClickRecord[size];
        }
    };
}
