/*
 * Pairs a bank question's accepted id with the text shown in its place, and parcels the two
 * strings in a fixed order.
 */
package casestudies;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One question of a case study: the bank question it stands for (its accepted_id) and the text
 * shown in its place.
 */
public class CaseStudyAnswer implements Parcelable {
    private final String acceptedId;
    private final String content;

    public CaseStudyAnswer(String acceptedId, String content) {
        this.acceptedId = acceptedId;
        this.content = content;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(acceptedId);
        dest.writeString(content);
    }

    public static final Creator<CaseStudyAnswer> CREATOR = new Creator<CaseStudyAnswer>() {
        @Override
        public CaseStudyAnswer createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills acceptedId and
            // the second fills content, matching the order writeToParcel uses.
            return new CaseStudyAnswer(source.readString(), source.readString());
        }

        @Override
        public CaseStudyAnswer[] newArray(int size) {
            return new CaseStudyAnswer[size];
        }
    };
}
