package settings;

/**
 * Callback that is handed a URL string when a selection is made.
 */
public interface SelectionListener {
    void onSelected(String url);
}
