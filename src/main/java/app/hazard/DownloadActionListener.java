/*
 * Callback the hazard video screen uses for preparation outcomes and user choices.
 */
package app.hazard;

public interface DownloadActionListener {
    void onPrepareResult(int resultCode);
    void onOptionChosen(int selectedOption);
}
