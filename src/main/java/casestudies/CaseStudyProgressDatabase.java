package casestudies;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The case-study marks, kept under "<accepted_id>CaseStudy" in the prefs_case_studies file.
 */
public class CaseStudyProgressDatabase {
    private final SharedPreferences preferences;

    public CaseStudyProgressDatabase(Context context) {
        preferences = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
    }

    public void clearProgress() {
        preferences.edit().clear().apply();
    }
}
