/*
 * Holds one answer choice of a question, as either text or an image name, with its correct flag.
 * It passes through Android Parcels, so a Question can carry its answers in fragment arguments.
 * The Parcel constructor must read the fields in the same order writeToParcel writes them.
 */
package review;

import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Parcelable {
    private long id = -1;
    private String imageName;
    private String text;
    private String acceptedId;
    private boolean correct;

    public String getText() {
        return text;
    }

    public long getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public boolean isCorrect() {
        return correct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(imageName);
        dest.writeString(text);
        dest.writeString(acceptedId);
        // The flag goes out as one byte, 1 or 0, and the Parcel constructor reads any nonzero byte
        // as true.
        dest.writeByte((byte) (correct ? 1 : 0));
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    public Answer(long id, String imageName, String text, String acceptedId, boolean correct) {
        this.id = id;
        this.imageName = imageName;
        this.text = text;
        this.acceptedId = acceptedId;
        this.correct = correct;
    }

    private Answer(Parcel in) {
        id = in.readLong();
        imageName = in.readString();
        text = in.readString();
        acceptedId = in.readString();
        correct = in.readByte() != 0;
    }
}
