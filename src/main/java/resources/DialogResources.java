package resources;

/**
 * Texts of the hazard perception dialogs.
 */
public final class DialogResources {

    public static final String ALL_PROGRESS_WILL_BE_LOST_ON_EXIT =
            "All progress of this test will be lost. Do you want to exit?";

    private DialogResources() {
    }
}
