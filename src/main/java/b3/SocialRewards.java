/*
 * Grants one-time rewards for social actions, each of which unlocks content in the test database.
 * Each grant method returns early if its own done flag is already set. Otherwise it commits that
 * flag, plus app_settings_need_upload when uploadLater is true, then calls unlockNextCategory and
 * logs an analytics event if analytics_enabled_current_value (default true) allows.
 * grantReferralBonus adds a referral_count check and skips the upload flag and the event. The
 * action methods open the external page or share and then grant at once.
 */
package b3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.TestDatabase;

public class SocialRewards {

    /**
     * The reward does not depend on anything coming back from the page: as soon as the page is
     * opened, the like is granted with uploadLater true.
     */
    public static void rewardLikeFacebook(Context ctx, SharedPreferences appPreferences) {
        AppHelper.openFacebookPage(ctx, "ExamplePage");
        grantLikeFacebook(ctx, appPreferences, true /* uploadLater */);
    }

    public static void grantLikeFacebook(Context ctx,
                                         SharedPreferences appPreferences,
                                         boolean uploadLater) {
        // The done flag makes the grant idempotent. A second call, for example from a repeated
        // tap, returns here without unlocking another category.
        if (appPreferences.getBoolean("like_us_on_facebook_done", false)) {
            return;
        }

        boolean analytics =
                appPreferences.getBoolean("analytics_enabled_current_value", true);

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("like_us_on_facebook_done", true);

        // When uploadLater is false, the existing need-upload value is left as it was, not
        // cleared.
        if (uploadLater) {
            editor.putBoolean("app_settings_need_upload", uploadLater);
        }

        // commit() writes synchronously, so the done flag is stored before unlockNextCategory
        // runs, and any later call sees it.
        editor.commit();

        // The analytics choice is passed along so that a failed unlock is logged only when
        // analytics is on.
        unlockNextCategory(ctx, analytics);

        if (analytics) {
            Bundle params = new Bundle();
            params.putString("Platform", "Google Play");
            params.putString("Type", "FB page like");
            params.putString("Incentivized", "YES");
            FirebaseAnalytics analyticsEvents = FirebaseAnalytics.getInstance(ctx);
            analyticsEvents.logEvent("Social", params);
        }
    }

    public static void grantShareFacebook(Context ctx, SharedPreferences appPreferences,
                                          boolean uploadLater) {
        if (appPreferences.getBoolean("sharing_on_facebook_done", false)) {
            return;
        }

        boolean analytics =
                appPreferences.getBoolean("analytics_enabled_current_value", true);

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("sharing_on_facebook_done", true);

        if (uploadLater) {
            editor.putBoolean("app_settings_need_upload", uploadLater);
        }

        editor.commit();

        unlockNextCategory(ctx, analytics);

        if (analytics) {
            Bundle params = new Bundle();
            params.putString("Platform", "Google Play");
            params.putString("Type", "Share on Facebook");
            params.putString("Incentivized", "YES");
            FirebaseAnalytics analyticsEvents = FirebaseAnalytics.getInstance(ctx);
            analyticsEvents.logEvent("Social", params);
        }
    }

    /**
     * Chooses the store by install source: Amazon installs open the Amazon Appstore, and all
     * others open Google Play.
     */
    public static void openRateApp(Context ctx, SharedPreferences appPreferences) {
        if (MainActivity.isAmazonInstall(ctx)) {
            AppHelper.openAmazonAppStore(ctx);
        }
        else {
            AppHelper.openGooglePlay(ctx);
        }
    }

    /**
     * Follows the same one-time pattern, keyed on rate_done. Its event is named Rating and carries
     * integrated_prompt instead of a Type.
     */
    public static void grantRate(Context ctx,
                                 SharedPreferences appPreferences, boolean uploadLater) {

        if (appPreferences.getBoolean("rate_done", false)) {
            return;
        }

        boolean analytics =
                appPreferences.getBoolean("analytics_enabled_current_value", true);

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("rate_done", true);

        if (uploadLater) {
            editor.putBoolean("app_settings_need_upload", uploadLater);
        }

        editor.commit();

        unlockNextCategory(ctx, analytics);

        if (analytics) {
            Bundle params = new Bundle();
            params.putString("Platform", "Google Play");
            params.putString("Incentivized", "YES");
            params.putString("integrated_prompt", "NO");

            FirebaseAnalytics analyticsEvents = FirebaseAnalytics.getInstance(ctx);
            analyticsEvents.logEvent("Rating", params);
        }
    }

    public static void grantReferralBonus(Context ctx, SharedPreferences appPreferences) {

        // Only users with at least one referral qualify. A count of 0, which is also the default
        // when the key is absent, returns here.
        if (appPreferences.getLong("referral_count", 0) <= 0) {
            return;
        }

        // The bonus is granted once, however high referral_count climbs. Unlike the other grants,
        // it sets no need-upload flag and logs no event of its own.
        if (appPreferences.getBoolean("referral_count_opening_extra_category_done",
                false)) {
            return;
        }

        boolean analytics =
                appPreferences.getBoolean("analytics_enabled_current_value", true);

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("referral_count_opening_extra_category_done", true);
        editor.commit();

        unlockNextCategory(ctx, analytics);
    }

    public static void shareOnTwitter(Context ctx, SharedPreferences appPreferences) {
        AppHelper.shareTextOnTwitter(ctx, "This app is helping me to prepare for my "
                + "theory test https://share.example/car");

        grantShareTwitter(ctx, appPreferences, true /* uploadLater */);
    }

    /**
     * Twitter counterpart of grantShareFacebook, keyed on sharing_on_twitter_done.
     */
    public static void grantShareTwitter(Context ctx, SharedPreferences appPreferences,
                                         boolean uploadLater) {

        if (appPreferences.getBoolean("sharing_on_twitter_done", false)) {
            return;
        }

        boolean analytics =
                appPreferences.getBoolean("analytics_enabled_current_value", true);

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("sharing_on_twitter_done", true);

        if (uploadLater) {
            editor.putBoolean("app_settings_need_upload", uploadLater);
        }

        editor.commit();

        unlockNextCategory(ctx, analytics);

        if (analytics) {
            Bundle params = new Bundle();
            params.putString("Platform", "Google Play");
            params.putString("Type", "Share on Twitter");
            params.putString("Incentivized", "YES");
            FirebaseAnalytics analyticsEvents = FirebaseAnalytics.getInstance(ctx);
            analyticsEvents.logEvent("Social", params);
        }
    }

    /**
     * Opens a TestDatabase with flag true and asks it to unlock one category with flag true. A
     * false result is reported as a Nonstandard event, but only when analytics is on.
     */
    public static void unlockNextCategory(Context ctx, boolean analytics) {

        TestDatabase database = new TestDatabase(ctx, true);
        boolean unlocked = database.unlockOneCategory(true);

        if (!unlocked) {
            if (analytics) {
                Bundle params = new Bundle();
                params.putString("Platform", "Google Play");
                params.putString("Description", "couldn't unlock the next category");
                FirebaseAnalytics analyticsEvents = FirebaseAnalytics.getInstance(ctx);
                analyticsEvents.logEvent("Nonstandard", params);
            }
        }
        else if (database.hasSecondaryTopics()) {
            // After a successful unlock, a database with secondary topics also gets
            // unlockOneCategory(false), so one reward can open two categories. The result of this
            // second call is not checked.
            database.unlockOneCategory(false);
        }
    }

    /**
     * Receives a Bundle from the host when a requested share completes. ShareFacebookFragment
     * treats any call as success.
     */
    public interface BundleCallback {
        void accept(Bundle incentiveKeys);
    }

    /**
     * Implemented by the host activity of ShareFacebookFragment, which casts its context to this
     * type in onAttach.
     */
    public interface ShareRequester {
        void requestShare(BundleCallback reward);
    }

    public interface RewardListener {
        void onGranted(Context ctx);
        void onUnlockChanged(boolean unlocked);
    }
}
