package settings;

/**
 * Callback that is handed the chosen name when a selection is made.
 */
public interface SelectionListener {
    void onSelected(String selection);
}
