/*
 * Holds one question with its content, optional image, explanation, answers and topic index, plus
 * review-screen state for label visibility and position. It passes through Android Parcels, so a
 * review fragment can receive it in its arguments. Its Answer objects are parcelled inside it, and
 * the correct one is found by scanning them.
 */
package review;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Question implements Parcelable {
    private long id = -1;
    private String acceptedId;
    private String imageName;
    private String content;
    private String explanation;
    private long topicIndex;
    private List<Answer> answers;
    private boolean labelVisible = false;
    private int position = 0;

    public String getAcceptedId() {
        return acceptedId;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    public String getContent() {
        return content;
    }

    public String getExplanation() {
        return explanation;
    }

    public long getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the id of the first answer marked correct, scanning in list order; -1 means no
     * answer is marked, which includes an empty list.
     */
    public long getCorrectAnswerId() {
        for (Answer a : answers) {
            if (a.isCorrect()) {
                return a.getId();
            }
        }
        return -1;
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLabelVisible(boolean visible) {
        this.labelVisible = visible;
    }

    public void setPosition(int x) {
        this.position = x;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. topicIndex comes after the
        // answer list on both sides, so moving it on one side alone would shift every later read.
        dest.writeLong(id);
        dest.writeString(acceptedId);
        dest.writeString(imageName);
        dest.writeString(content);
        dest.writeString(explanation);
        dest.writeList(answers);
        dest.writeLong(topicIndex);
        dest.writeByte((byte) (labelVisible ? 1 : 0));
        dest.writeInt(position);
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    public Question(long id, String acceptedId, String imageName, String content,
                    String explanation, List<Answer> answers, long topicIndex, boolean labelVisible, int position) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.imageName = imageName;
        this.content = content;
        this.explanation = explanation;
        this.answers = answers;
        this.topicIndex = topicIndex;
        this.labelVisible = labelVisible;
        this.position = position;
    }

    private Question(Parcel in) {
        id = in.readLong();
        acceptedId = in.readString();
        imageName = in.readString();
        content = in.readString();
        explanation = in.readString();
        // The list is created here because readList appends into an existing list; the Answer
        // class loader lets it rebuild each Answer through its CREATOR.
        answers = new ArrayList<Answer>();
        in.readList(answers, Answer.class.getClassLoader());
        topicIndex = in.readLong();
        // Any nonzero byte reads as true, matching the 1 or 0 written for labelVisible.
        labelVisible = in.readByte() != 0;
        position = in.readInt();
    }
}
