package host;

import androidx.appcompat.widget.Toolbar;

/**
 * Services the main activity gives the fragments it hosts. MainActivity implements it; fragments
 * cast their context to it in onAttach.
 */
public interface HostActivity {
    void setToolbarTitle(String title, boolean backArrowVisible);

    void setRestorePurchaseVisible(boolean visible);

    void showTutorialBlocker();

    void hideTutorialBlocker();

    void restartInTutorialMode();

    Toolbar getToolbar();

    void navigateBack();

    void onFacebookLoginRequested();

    void restorePurchases();
}
