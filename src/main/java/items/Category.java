/*
 * Holds one topic row of the practice list, and only questionCount can change after construction.
 * The id given to the constructor is not stored: getId and getTopicIndex both return topicIndex,
 * and isLocked and isPremium both return locked.
 */
package items;

/**
 * A topic of the question bank. Its id is the topic_index, the value the topic filters read.
 */
public class Category implements PracticeItem {
    private final long topicIndex;
    private final String title;
    private final String imageName;
    private final boolean locked;
    private final int progress;
    /**
     * This field is not final, because setQuestionCount can replace the count after the row is
     * built.
     */
    private int questionCount;

    public Category(long id, long topicIndex, String title, String imageName, boolean locked, int progress, int questionCount) {
        this.topicIndex = topicIndex;
        this.title = title;
        this.imageName = imageName;
        this.locked = locked;
        this.progress = progress;
        this.questionCount = questionCount;
    }

    public long getId() {
        return topicIndex;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getImageName() {
        return imageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPremium() {
        return locked;
    }

    public int getProgress() {
        return progress;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }
}
