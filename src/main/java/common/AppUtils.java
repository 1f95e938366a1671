package common;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lanrizo.theorytest.auxiliary.AppHelper;

/**
 * The app settings the hazard perception screens follow: night mode, the chosen theme and the log.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isDarkTheme(Context context) {
        return AppHelper.isNightModeOn(context);
    }

    public static int getThemeResource(Context context) {
        return AppHelper.getThemeStyleRes(context);
    }

    public static void log(Context context, String message) {
        AppHelper.logMessage(context, message);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
