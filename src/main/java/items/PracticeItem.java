package items;

/**
 * A selectable row of the practice topic list.
 */
public interface PracticeItem {
    String getTitle();

    String getImageName();
}
