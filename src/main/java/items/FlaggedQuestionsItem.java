/*
 * Represents the flagged-questions row with a fixed title and image name and a mutable count. The
 * count is zero until setCount is called.
 */
package items;

/**
 * The flagged-questions row of the practice topic list.
 */
public class FlaggedQuestionsItem implements PracticeItem {
    private final String title;
    private final String imageName;
    private int count;

    public FlaggedQuestionsItem(String title, String imageName) {
        this.title = title;
        this.imageName = imageName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getImageName() {
        return imageName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
