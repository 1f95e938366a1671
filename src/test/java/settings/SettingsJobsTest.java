/*
 * Exercises the rows of the Settings screen under Robolectric, opening it from the drawer as a
 * user would and checking what each row changes in preferences, the local TestDatabase, the user's
 * Firestore documents and the activities started. Dialogs are answered through ShadowDialog's
 * latest dialog, and each click is followed by idle so posted work runs before the checks. Tests
 * that sign in rely on signOut after each test to clear the user.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.database.TestDatabase;
import billing.BillingPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void signOut() {
        // Clears the signed-in user so a sign-in made by one test does not carry into the next.
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the drawer's Settings on screen, as a user opens it. */
    public static MainActivity openSettings() {
        // Builds a fresh MainActivity; the overload below takes a controller the caller has built,
        // for example with its own intent.
        return openSettings(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static MainActivity openSettings(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        idle();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Selecting the drawer item the way a tap does must swap OverallSettingsFragment into the
        // container, or the helper fails at once.
        drawer.getMenu().performIdentifierAction(R.id.settings_item, 0);
        idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof OverallSettingsFragment);
        return main;
    }

    public static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses a button on the dialog shown last; the cast fails if that dialog is not an androidx
     * AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    static String logs(Context c) {
        StringBuilder sb = new StringBuilder();
        // Reads the app's log file into one string, so tests can check which failures were logged.
        AppHelper.readLogsFile(c, sb);
        return sb.toString();
    }

    /** The signed-in user's documents of this app in the cloud (FlagInfo, TestLogs). */
    static CollectionReference cloud(String uid, String collection) {
        // Documents live at users/{uid}/apps/ttUK/{collection}.
        return FirebaseFirestore.getInstance().collection("users").document(uid).collection("apps").document("ttUK").collection(collection);
    }

    static long attempted(TestDatabase db) {
        // Counts question rows whose last_correct_attempts is not 0, the questions with an attempt
        // on record.
        return android.database.DatabaseUtils.queryNumEntries(db.db, "questions", "last_correct_attempts<>0");
    }

    @Test
    public void testDatePickerSavesTheDateOnceATimeIsChosenAndShowsIt() {
        MainActivity main = openSettings();
        TextView shown = main.findViewById(R.id.test_date_textview);
        String unset = shown.getText().toString();
        // OK on the date then cancelling the time must save nothing and leave the shown text as it
        // was: a date is kept only once a time is chosen.
        click(main, R.id.test_date_layout);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).cancel();
        idle();
        assertEquals(-1, prefs(main).getInt("test_date_year", -1));
        assertEquals(unset, shown.getText().toString());

        click(main, R.id.test_date_layout);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March; the stored month stays 2 while the text
        // reads 7 Mar 2030.
        date.updateDate(2030, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences p = prefs(main);
        assertEquals("2030 2 7 14 30", p.getInt("test_date_year", -1) + " " + p.getInt("test_date_month", -1) + " "
                + p.getInt("test_date_day_of_month", -1) + " " + p.getInt("test_date_hour_of_day", -1) + " " + p.getInt("test_date_minute", -1));
        assertEquals("7 Mar 2030", shown.getText().toString());
    }

    @Test
    public void resetStatisticsAsksThenClearsAttemptsLogsTestsCaseStudyMarksAndTheCloudTestLogs() {
        Application app = RuntimeEnvironment.getApplication();
        String uid = FirebaseAuth.getInstance().signInLocally("reset@example.com", "Reset").getUid();
        // The user has one cloud test log and the local database one attempt, one test log, saved
        // answers and a case-study mark, so the reset's reach can be seen in each store.
        cloud(uid, "TestLogs").document("100").set(Collections.singletonMap("date", 100L));
        TestDatabase db = new TestDatabase(app, true);
        db.setAttempts(1, 2);
        db.insertTestLog(100, 60, false, 0.9, 0, false);
        db.saveAnswers(Collections.<String, Object>singletonMap("A1", 1L), 100);
        app.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).edit().putInt("1CaseStudy", 3).commit();

        MainActivity main = openSettings();
        click(main, R.id.reset_statistics_textview);
        // Cancel leaves every record in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, attempted(db));
        assertEquals(1, TestDatabase.countRows(db.db, "test_logs"));

        click(main, R.id.reset_statistics_textview);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, attempted(db));
        assertEquals(0, TestDatabase.countRows(db.db, "test_logs"));
        assertEquals(0, TestDatabase.countRows(db.db, "questions_logs_v2"));
        assertTrue(app.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).getAll().isEmpty());
        // A confirmed reset stamps its time and marks the settings for upload, besides emptying
        // the local tables and the cloud TestLogs.
        assertTrue(prefs(app).getLong("statistics_last_reset_time", 0) > 0);
        assertTrue(prefs(app).getBoolean("app_settings_need_upload", false));
        assertTrue(cloud(uid, "TestLogs").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void clearFlagsAsksThenClearsEveryFlagAndCallsTheCloudOnlyWhenSignedIn() {
        Application app = RuntimeEnvironment.getApplication();
        TestDatabase db = new TestDatabase(app, true);
        db.flagQuestion(1, true, true);
        db.flagQuestion(2, true, true);

        MainActivity main = openSettings();
        click(main, R.id.clear_all_flags_textview);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, db.countFlagged());

        click(main, R.id.clear_all_flags_textview);
        // Signed out, the flags are cleared and stamped, and no failure of the cloud call is
        // logged, as the call is not made.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.countFlagged());
        assertTrue(prefs(app).getLong("flags_last_reset_time", 0) > 0);
        assertFalse(logs(app).contains("firebaseFunctionResetFlags() was not successful"));

        // Signed in, the same clear also removes the user's FlagInfo documents.
        String uid = FirebaseAuth.getInstance().signInLocally("flags@example.com", "Flags").getUid();
        cloud(uid, "FlagInfo").document("A1").set(Collections.singletonMap("date", 100L));
        click(main, R.id.clear_all_flags_textview);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(cloud(uid, "FlagInfo").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void restorePurchasesAsksTheBillingClientWhichOwnsNothingHere() {
        MainActivity main = openSettings();
        // The toolbar's restore button is hidden on Settings, where the row does the job.
        assertEquals(View.GONE, main.getToolbar().findViewById(R.id.restore_purchase_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.restore_purchases_textview).getVisibility());
        click(main, R.id.restore_purchases_textview);
        // The billing client owns nothing here, so no premium access is granted and no screen
        // opens.
        assertFalse(new BillingPreferences(main).getHasPremiumAccess());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateOtherAppsLikeInstagramAndHelpCentreOpenWhatTheyOpen() {
        MainActivity main = openSettings();
        click(main, R.id.rate_linearlayout);
        // With no store app installed the row shows a toast and starts nothing.
        assertEquals("Google Play not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        // Registering an activity that accepts market: views lets the same row open the store page
        // for this package.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, filter);
        click(main, R.id.rate_linearlayout);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.view_our_other_apps_linearlayout);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));

        TestDatabase db = new TestDatabase(main, true);
        int unlocked = db.unlockedCategoryCount();
        // Opening the Facebook page twice ends with one more unlocked category than before the
        // first open.
        click(main, R.id.like_us_on_facebook_linearlayout);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        click(main, R.id.like_us_on_facebook_linearlayout);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        assertEquals(unlocked + 1, db.unlockedCategoryCount());
        click(main, R.id.instagram_linearlayout);
        Intent instagram = shadowOf(main).getNextStartedActivity();
        // The Instagram intent is aimed at the Instagram app's package.
        assertEquals("com.instagram.android", instagram.getPackage());
        assertTrue(instagram.getDataString().contains("instagram.com"));

        click(main, R.id.help_center_linearlayout);
        // Help centre opens SupportActivity after setting custom fields that carry the package
        // name, the Android version and the screen it was opened from.
        assertEquals(SupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String fields = ZendeskConfig.INSTANCE.getCustomFields().toString();
        assertTrue(fields.contains("360000011493: " + main.getPackageName()));
        assertTrue(fields.contains("360000008814: Android version: "));
        assertTrue(fields.contains("360000011154: ") && fields.contains("Settings View"));
    }

    @Test
    public void inviteFriendsAsksToSignInWhenSignedOutAndShowsTheSharingLinkWhenSignedIn() {
        MainActivity main = openSettings();
        // Signed out, the row asks first, and confirming starts the sign-in screen for a result.
        click(main, R.id.invite_friends_linearlayout);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthStandInActivity.class.getName(), signIn.getComponent().getClassName());

        String uid = FirebaseAuth.getInstance().signInLocally("friend@example.com", "Friend").getUid();
        MainActivity signedIn = openSettings();
        click(signedIn, R.id.invite_friends_linearlayout);
        // Signed in, the dialog's message carries a sharing link that contains the user's uid.
        TextView link = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(link.getText().toString().contains(uid));
    }

    @Test
    public void tutorialRestartsTheMainScreenInTutorialMode() {
        MainActivity main = openSettings();
        click(main, R.id.tutorial_linearlayout);
        // The tutorial row starts MainActivity again with tutorial_mode set and finishes the
        // current one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("tutorial_mode", false));
        assertTrue(main.isFinishing());
    }
}
