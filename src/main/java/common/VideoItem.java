package common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One hazard perception clip. Its file name ("cgi7", "clip3") has no extension and is the key a
 * UriSupplier takes. A rating below 0 means the clip has not been rated yet.
 */
public class VideoItem implements Parcelable {

    private final int id;
    private final String filename;
    private final String title;
    private final int rating;

    public VideoItem(int id, String filename, String title, int rating) {
        this.id = id;
        this.filename = filename;
        this.title = title;
        this.rating = rating;
    }

    protected VideoItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getTitle() {
        return title;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(filename);
        dest.writeString(title);
        dest.writeInt(rating);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
