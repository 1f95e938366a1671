/*
 * Tests the cloud sync of a signed-in user's local progress and the referral flow that starts from
 * an invitation link, under Robolectric with the main looper paused, so queued work runs only when
 * idle() drains it. The tests drive real screens (AccountStatusActivity, MainActivity and the
 * onboarding launcher) or a UserDataSync directly. They then read both sides: the in-memory
 * Firestore documents under users/<uid>/apps/ttUK and the local TestDatabase. Every test starts
 * and ends signed out. Several tests count the registered snapshot listeners to check that
 * destroying a screen removes every listener it added.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.FlaggedQuestion;
import app.database.TestDatabase;
import b3.SocialRewards;
import items.Category;

/** Cloud sync for a signed-in user, and referral tracking. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserDataSyncTest {

    /**
     * Robolectric's application; every activity and database in these tests is built against it,
     * so they all share its storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app itself reads. Two tests clear it to act like a fresh
     * install.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

    /**
     * Without this drain, posted work such as Firestore callbacks and delivered activity results
     * would not have run before the asserts that follow.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs both before and after each test, so a user left signed in by one test cannot carry into
     * the next.
     */
    @Before
    @After
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Fills in the sign-in stand-in that {@code from} has just started (e-mail, first provider). */
    public static FirebaseUser signIn(Activity from, String email) {
        // The sign-in screen was started for a result by from. Taking its intent from the shadow's
        // queue consumes it, so the caller must not have read that queue first.
        Intent started = shadowOf(from).getNextStartedActivity();
        AuthStandInActivity auth = Robolectric.buildActivity(AuthStandInActivity.class, started).setup().get();
        // The form's children are used by position: the e-mail goes into the child at index 1 and
        // the child at index 3 is clicked. These positions must match the layout the sign-in
        // activity builds.
        LinearLayout form = (LinearLayout) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(email);
        form.getChildAt(3).performClick();
        // Hands the sign-in activity's result code and data back to from as if the system
        // delivered them. idle() then lets from act on the result before the current user is read.
        shadowOf(from).receiveResult(started, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Snapshot listeners registered in the in-memory Firestore (a probe, to see them go). */
    static int listeners() throws Exception {
        // Reads the private registrations list of the Firestore instance by reflection. This fails
        // if that field is absent or not a List.
        Field registrations = FirebaseFirestore.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseFirestore.getInstance())).size();
    }

    static DocumentReference appDoc(String uid) {
        // The app document holds flat fields such as fbLike and referralCount, plus a map per
        // database such as AB.lastReset. The FlagInfo and TestLogs collections hang below it.
        return FirebaseFirestore.getInstance().collection("users").document(uid).collection("apps").document("ttUK");
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> data(DocumentReference doc) {
        // getResult is called without waiting, so the get must already be complete. A missing
        // document yields null, which some tests assert.
        return doc.get().getResult().getData();
    }

    private List<FlaggedQuestion> questions(TestDatabase db) {
        List<FlaggedQuestion> questions = new ArrayList<>(db.getFlaggedQuestions(null).values());
        // Sorting by id gives a fixed order, so get(0) and get(1) name the same two questions
        // whatever order the map returns them in.
        questions.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return questions;
    }

    @Test
    public void signedInDataGoesUpAndComesBackIntoAFreshDatabase() throws Exception {
        // Baseline listener count; each later check compares against what existed before any
        // screen ran.
        int before = listeners();
        // One local item of every upload kind is created: a flag, a test log at the current time
        // with one answer, owned item AB from order-1, and the Facebook-like reward.
        TestDatabase db = new TestDatabase(app, true);
        FlaggedQuestion question = questions(db).get(0);
        db.flagQuestion(question.getId(), true, true);
        long date = AppHelper.getCurrentTimestampSince2001();
        db.insertVehicleTestLog(date, 0, false, 75f, true);
        db.saveAnswers(Collections.singletonMap(question.getAcceptedId(), (Object) 1L), date);
        db.insertOwnedItem("AB", "order-1", null, true);
        SocialRewards.grantLikeFacebook(app, prefs, true);

        ActivityController<AccountStatusActivity> signingIn = Robolectric.buildActivity(AccountStatusActivity.class).setup();
        signingIn.get().findViewById(R.id.sign_in_layout).performClick();
        FirebaseUser user = signIn(signingIn.get(), "sync@example.com");
        // Signing in on the account screen registers at least one snapshot listener. Destroying
        // the screen must bring the count back to the baseline.
        assertTrue(listeners() > before);
        signingIn.pause().stop().destroy();
        assertEquals(before, listeners());

        // The account screen only offers sync for a verified e-mail, so the user is marked
        // verified before the screen is built again.
        user.markEmailVerified();
        ActivityController<AccountStatusActivity> account = Robolectric.buildActivity(AccountStatusActivity.class).setup();
        account.get().findViewById(R.id.sync_now_layout).performClick();
        idle();
        DocumentReference remote = appDoc(user.getUid());
        // Each kind lands in its own place: fbLike on the app document, the flag under FlagInfo
        // keyed by accepted id, the log under TestLogs keyed by its date, and the purchase in the
        // top-level purchases collection as AB_google_order-1 with the uid as its user.
        assertEquals(true, data(remote).get("fbLike"));
        assertEquals(true, data(remote.collection("FlagInfo").document(question.getAcceptedId())).get("flagged"));
        assertEquals(Collections.singletonMap(question.getAcceptedId(), 1L),
                data(remote.collection("TestLogs").document(String.valueOf(date))).get("questions"));
        assertEquals(user.getUid(), data(FirebaseFirestore.getInstance().collection("purchases").document("AB_google_order-1")).get("user"));
        // A successful upload empties all three pending lists, so a second sync has nothing left
        // to send.
        assertTrue(db.getFlaggedToUpload().isEmpty() && db.getTestsToUpload().isEmpty() && db.getOwnedItemsToUpload().isEmpty());
        account.pause().stop().destroy();
        assertEquals(before, listeners());

        // the same account on a fresh install
        prefs.edit().clear().commit();
        // With prefs and the database file gone, starting MainActivity for the same signed-in
        // account has to pull everything back down.
        app.deleteDatabase("theory_database.db");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        TestDatabase fresh = new TestDatabase(app, true);
        // Everything returns: the flag, the single log date with its one answered question, the
        // owned item (which also grants category access), and the Facebook-like pref.
        assertTrue(fresh.getFlaggedQuestions(null).get(question.getAcceptedId()).isFlagged());
        assertEquals(Collections.singletonList(date), fresh.getTestLogDateList());
        assertEquals(1, fresh.getLogsByDate(null).get(date).size());
        assertTrue(fresh.ownsItem("AB"));
        assertTrue(AppHelper.isCategoryAccessGranted(fresh));
        assertTrue(prefs.getBoolean("like_us_on_facebook_done", false));
        main.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    @Test
    public void newerRemoteFlagsWinMissingTestLogsAreInsertedAndARemoteResetClearsStatistics() {
        String uid = FirebaseAuth.getInstance().signInLocally("rules@example.com", "Rules").getUid();
        TestDatabase db = new TestDatabase(app, true);
        FlaggedQuestion older = questions(db).get(0), newer = questions(db).get(1);
        // Local flags carry dates: older is unflagged at 100, newer is flagged at 500. Older also
        // gets 3 correct attempts, so the reset below has something to clear.
        db.updateFlag(older.getId(), false, 100, false);
        db.updateFlag(newer.getId(), true, 500, false);
        db.setAttempts(older.getId(), 3);
        db.insertVehicleTestLog(1000, 0, false, 50f, false);
        db.insertVehicleTestLog(1800, 0, false, 60f, false);

        // written earlier from another device of the same account
        DocumentReference remote = appDoc(uid);
        // The reset time 1500 is stored in a map keyed by the database name AB.
        remote.set(map("AB", map("lastReset", 1500L)));
        remote.collection("FlagInfo").document(older.getAcceptedId()).set(map("flagged", true, "date", 200L, "db", "AB", "v", 1));
        remote.collection("FlagInfo").document(newer.getAcceptedId()).set(map("flagged", false, "date", 300L, "db", "AB", "v", 1));
        for (long date : new long[]{1800, 2000}) {
            remote.collection("TestLogs").document(String.valueOf(date)).set(map("date", date, "duration", 0, "isMock", false,
                    "result", 80.0, "vehicleIndex", 0, "db", "AB", "v", 1, "questions", map(newer.getAcceptedId(), 1L)));
        }

        // Starting the main screen runs the sync, and idle() lets the listeners apply the remote
        // data.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Map<String, FlaggedQuestion> flags = db.getFlaggedQuestions(null);
        // For older, the remote flag at 200 is newer than the local 100, so it ends flagged. For
        // newer, the local flag at 500 beats the remote unflag at 300, so it stays flagged.
        assertTrue(flags.get(older.getAcceptedId()).isFlagged());
        assertTrue(flags.get(newer.getAcceptedId()).isFlagged());
        // Local log 1000 predates the reset at 1500 and is gone. Log 1800 exists on both sides and
        // appears once. Log 2000 exists only remotely and is inserted. Only 2000 carries answers,
        // so it alone has logs by date.
        assertEquals(Arrays.asList(1800L, 2000L), db.getTestLogDateList());
        assertEquals(Collections.singleton(2000L), db.getLogsByDate(null).keySet());
        // The remote reset also zeroes older's 3 correct attempts and stores 1500 as the last
        // reset time.
        assertEquals(0, DatabaseUtils.longForQuery(db.db, "SELECT last_correct_attempts FROM questions WHERE _id=?",
                new String[]{String.valueOf(older.getId())}));
        assertEquals(1500L, prefs.getLong("statistics_last_reset_time", 0));
    }

    @Test
    public void severalAddedTestLogsCompleteTheSyncOnceAndAfterRegrading() {
        String uid = FirebaseAuth.getInstance().signInLocally("regrade@example.com", "Regrade").getUid();
        TestDatabase db = new TestDatabase(app, true);
        FlaggedQuestion question = questions(db).get(0);
        for (long date : new long[]{1000, 2000}) {
            // Two remote logs each answer the same question with 1, so the question's
            // correct-attempt count after both are applied is 2.
            appDoc(uid).collection("TestLogs").document(String.valueOf(date)).set(map("date", date, "duration", 0, "isMock", false,
                    "result", 80.0, "vehicleIndex", 0, "db", "AB", "v", 1, "questions", map(question.getAcceptedId(), 1L)));
        }
        List<Long> attemptsSeen = new ArrayList<>();
        UserDataSync sync = new UserDataSync(app, FirebaseFirestore.getInstance());
        // The callback passed to startListeners records the question's correct-attempt count each
        // time it runs.
        sync.startListeners(() -> attemptsSeen.add(DatabaseUtils.longForQuery(db.db,
                "SELECT last_correct_attempts FROM questions WHERE _id=?", new String[]{String.valueOf(question.getId())})));
        idle();
        sync.removeListeners();
        // A single entry holding 2 means the callback ran once, after both logs were applied and
        // the question regraded.
        assertEquals(Collections.singletonList(2L), attemptsSeen);
    }

    @Test
    public void aPermissionDeniedWriteClearsItsUploadFlag() {
        FirebaseAuth.getInstance().signInLocally("denied@example.com", "Denied");
        TestDatabase db = new TestDatabase(app, true);
        FlaggedQuestion question = questions(db).get(0);
        db.flagQuestion(question.getId(), true, true);
        db.insertVehicleTestLog(3000, 0, false, 10f, true);

        UserDataSync sync = new UserDataSync(app, FirebaseFirestore.getInstance());
        // The target uid differs from the signed-in user's, so these writes are refused.
        sync.syncFlagInfo("someone-else");
        sync.syncTestLogs("someone-else");
        idle();
        // The local upload flags are cleared even after a refused write, and nothing appears at
        // the remote path.
        assertTrue(db.getFlaggedToUpload().isEmpty());
        assertTrue(db.getTestsToUpload().isEmpty());
        assertNull(data(appDoc("someone-else").collection("FlagInfo").document(question.getAcceptedId())));
    }

    private int lockedTopics() {
        int locked = 0;
        // A new TestDatabase is opened on each call, so the count reflects what the screens have
        // written so far.
        for (Category topic : new TestDatabase(app, true).getCategories(true)) if (topic.isLocked()) locked++;
        return locked;
    }

    /** Starts the launcher (past the onboarding) with the given data and the main screen it goes on to. */
    private void launch(Uri data) {
        // The launcher intent carries the link as its data, as an invitation start would. A null
        // link gives a plain start.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
        // The onboarding screen starts MainActivity, and building that intent lets the main screen
        // see whatever the launcher passed on.
        Robolectric.buildActivity(MainActivity.class, shadowOf(onboarding).getNextStartedActivity()).setup();
        idle();
    }

    @Test
    public void aStartWithAnInvitationLinkCreditsItsSenderWhoseNextSignInUnlocksATopic() {
        String referrer = FirebaseAuth.getInstance().signInLocally("a@example.com", "A").getUid();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // A signed-in main screen stores the user's invitation link under sharing_url.
        String link = prefs.getString("sharing_url", null);
        main.pause().stop().destroy();

        // user B, on another install
        FirebaseAuth.getInstance().signOut();
        // Clearing the prefs acts like user B's separate install.
        prefs.edit().clear().putString("navigation_drawer_learned", "true").commit();
        launch(null);
        // A plain start credits no one, so A's app document does not exist yet.
        assertNull(data(appDoc(referrer)));
        launch(Uri.parse(link));
        // Starting with A's link sets A's referralCount to 1, and the stored referrer_uid is gone
        // afterwards.
        assertEquals(1L, data(appDoc(referrer)).get("referralCount"));
        assertFalse(prefs.contains("referrer_uid"));

        // A signs in again
        int locked = lockedTopics();
        FirebaseAuth.getInstance().signInLocally("a@example.com", "A");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // A's next start copies the remote count into referral_count, and exactly one more topic
        // becomes unlocked.
        assertEquals(1L, prefs.getLong("referral_count", 0));
        assertEquals(locked - 1, lockedTopics());
    }
}
