/*
 * Runs TestDatabase against the shipped question bank and checks what the screens read and write.
 * This covers topic lists with locks and progress, practice selection by answer streak and flag,
 * test and answer logs queued for upload, unlocking by rewards and purchase, resets, and replacing
 * an older installed bank. Most tests change the primary bank through one instance. They then
 * reopen it through open() to confirm the change was stored.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import b3.SocialRewards;

import com.lanrizo.theorytest.auxiliary.AppHelper;

import items.Category;
import review.Answer;
import review.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** TestDatabase on the shipped question bank (assets/databases/theory_database.db), as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class TestDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TestDatabase open() {
        return new TestDatabase(app, true);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns the accepted ids sorted, so assertions don't depend on query order. For example,
     * AL003 and AL001 become [AL001, AL003].
     */
    private static List<String> titles(List<Question> questions) {
        List<String> titles = new ArrayList<>();
        for (Question q : questions) titles.add(q.getAcceptedId());
        Collections.sort(titles);
        return titles;
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, items);
        return list;
    }

    /**
     * Joins the ids of locked topics with no separator. With topics 2 and 3 locked this gives
     * "23", and with none locked it gives the empty string.
     */
    private static String lockedTopics(TestDatabase db) {
        StringBuilder sb = new StringBuilder();
        for (Category c : db.getCategories(true)) if (c.isLocked()) sb.append(c.getId());
        return sb.toString();
    }

    /**
     * Reads alternating key and value arguments, as in answers("AL001", 1L, "AL002", -1L). An odd
     * count throws ArrayIndexOutOfBoundsException on the last key's missing value.
     */
    private static Map<String, Object> answers(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void topicsListShowsLocksCountsAndProgress() {
        TestDatabase db = open();
        List<Category> topics = db.getCategories(true);
        // Expects four topics in id order 0 to 3, with the last two locked and marked premium.
        // Each topic has four questions and no progress, which gives 16 questions in all.
        assertEquals(4, topics.size());
        String[] names = {"Alertness", "Attitude", "Safety and your motorcycle", "Road and weather conditions"};
        for (int i = 0; i < 4; i++) {
            Category c = topics.get(i);
            assertEquals(i, c.getId());
            assertEquals(names[i], c.getTitle());
            assertEquals(i >= 2, c.isLocked());
            assertEquals(c.isLocked(), c.isPremium());
            assertEquals(4, c.getQuestionCount());
            assertEquals(0, c.getProgress());
        }
        assertEquals(0, db.countFlagged());
        assertEquals(16, db.countQuestionsInTopics());

        // A practice test's streaks: two of Alertness' four questions now answered right, one wrong.
        db.setAttempts(1, 2);
        db.setAttempts(2, 1);
        db.setAttempts(3, -1);
        // Two right answers out of four questions gives 50, and the wrong answer doesn't lower it.
        // A fresh instance is read, so the value comes from storage.
        assertEquals(50, open().getCategories(true).get(0).getProgress());
        assertEquals(0, open().getCategories(true).get(1).getProgress());
    }

    @Test
    public void practiceQuestionsFollowTopicsOptionsAndFlags() {
        TestDatabase db = open();
        // With 0 as the second argument and 20 as the third, all four Alertness questions come
        // back. Each has four answers, and AL003 alone has two marked correct.
        List<Question> alertness = db.getQuestionsForTopics(new long[] {0}, 0, 20, -1, false);
        assertEquals(list("AL001", "AL002", "AL003", "AL004"), titles(alertness));
        for (Question q : alertness) {
            assertEquals(4, q.getAnswers().size());
            int correct = 0;
            for (Answer a : q.getAnswers()) if (a.isCorrect()) correct++;
            assertEquals(q.getAcceptedId().equals("AL003") ? 2 : 1, correct);
        }
        // Every Road and weather conditions question must report topic index 3, and only RW002 may
        // carry an image name. That name must resolve to a packaged drawable.
        List<Question> weather = db.getQuestionsForTopics(new long[] {3}, 0, 0, -1, false);
        for (Question q : weather) {
            assertEquals(3, q.getTopicIndex());
            assertEquals(q.getAcceptedId().equals("RW002") ? "q_red_circle_sign" : null, q.getImageName());
        }
        assertTrue(app.getResources().getIdentifier("q_red_circle_sign", "drawable", app.getPackageName()) != 0);

        // Going by the results, id 1 is AL001 and id 2 is AL002. A second argument of 1 leaves
        // only the never-answered questions, and 2 leaves only the one with a negative streak. A
        // fourth argument of 2 drops AL001, whose streak reached 2, and true with limit 1 picks
        // AL002.
        db.setAttempts(1, 2);
        db.setAttempts(2, -1);
        assertEquals(list("AL003", "AL004"), titles(db.getQuestionsForTopics(new long[] {0}, 1, 20, -1, false)));
        assertEquals(list("AL002"), titles(db.getQuestionsForTopics(new long[] {0}, 2, 20, -1, false)));
        assertEquals(list("AL002", "AL003", "AL004"), titles(db.getQuestionsForTopics(new long[] {0}, 0, 20, 2, false)));
        assertEquals(2, db.getQuestionsForTopics(new long[] {0, 1}, 0, 2, -1, false).size());
        assertEquals(list("AL002"), titles(db.getQuestionsForTopics(new long[] {0}, 0, 1, -1, true)));

        // Flagging id 6 (AT002) makes it the only question under topic -1. That topic combines
        // with real ones: Alertness plus flags gives 4 + 1 = 5. The flagged question is also
        // queued for upload and shows its label.
        db.flagQuestion(6, true, true);
        assertEquals(1, db.countFlagged());
        assertEquals(list("AT002"), titles(db.getQuestionsForTopics(new long[] {-1}, 0, 20, -1, false)));
        assertEquals(5, db.getQuestionsForTopics(new long[] {0, -1}, 0, 20, -1, false).size());
        assertTrue(db.getFlaggedToUpload().get("AT002").isFlagged());
        assertTrue(db.queryQuestions("_id IN (6)", null, null, null).get(0).isLabelVisible());

        db.flagQuestion(6, false, true);
        assertEquals(0, db.countFlagged());
        assertTrue(db.getQuestionsForTopics(new long[] {-1}, 0, 20, -1, false).isEmpty());
    }

    @Test
    public void emptySelectionIsRefusedAndEmptyResultsStayEmpty() {
        TestDatabase db = open();
        // Both an empty array and null must throw a RuntimeException whose message names
        // selectedGroupHeaders, instead of returning an empty list.
        for (long[] topics : new long[][] {new long[0], null}) {
            try {
                db.getQuestionsForTopics(topics, 0, 20, -1, false);
                fail("no topics chosen");
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage().contains("no selectedGroupHeaders"));
            }
        }
        // Nothing answered wrong yet, and nothing flagged.
        assertTrue(db.getQuestionsForTopics(new long[] {0, 1}, 2, 20, -1, false).isEmpty());
        assertTrue(db.getQuestionsForTopics(new long[] {-1}, 0, 20, -1, false).isEmpty());
        db.saveAnswers(new HashMap<>(), 100);
        assertTrue(db.getAnswerLogGroups().isEmpty());
    }

    @Test
    public void finishedTestsAreLoggedForSyncAndTheLearningCurve() {
        TestDatabase db = open();
        // Dates here are seconds since 2001. The first test is placed ten minutes back and the
        // second five minutes after it, so both fall within the last hour.
        long first = AppHelper.getCurrentTimestampSince2001() - 600;
        long practiceId = db.insertVehicleTestLog(first, 0, false, 50f, true);
        assertTrue(practiceId > 0);
        db.saveAnswers(answers("AL001", 1L, "AL002", -1L), first);
        long second = first + 300;
        assertTrue(db.insertVehicleTestLog(second, 420, true, 80f, true) > 0);
        db.saveAnswers(answers("AL001", -1L, "AL002CaseStudy", 1L), second);

        List<TestLog> toUpload = db.getTestsToUpload();
        assertEquals(2, toUpload.size());
        for (TestLog log : toUpload) {
            assertEquals(1, log.getVehicleIndex());
            assertEquals(log.getDate() == first ? 50f : 80f, log.getResult(), 0.01f);
            assertEquals(log.getDate() != first, log.isMock());
        }
        // Clearing the upload flag on the practice test leaves only the mock test queued.
        // getLogsByDate still finds both answers saved at the mock test's date.
        db.setTestNeedUpload(practiceId, false);
        assertEquals(second, db.getTestsToUpload().get(0).getDate());
        assertEquals(2, db.getLogsByDate("date=" + second).get(second).size());

        // The learning curve: one group per bank question, oldest first, times in ms since 1970.
        List<List<AnswerRecord>> groups = db.getAnswerLogGroups();
        assertEquals(2, groups.size());
        List<AnswerRecord> al001 = groups.get(0);
        assertEquals("AL001", al001.get(0).getQuestionId());
        assertEquals(1, al001.get(0).getScore());
        assertEquals(-1, al001.get(1).getScore());
        // 978307200000 is the millisecond gap between the Unix epoch and the 2001-based one. A
        // stored second count s therefore comes back as 978307200000 + s * 1000.
        assertEquals(978307200000L + first * 1000, al001.get(0).getTimestamp());
        assertTrue(Math.abs(System.currentTimeMillis() - al001.get(1).getTimestamp()) < 3600_000L);
        assertEquals(1, groups.get(1).size());
    }

    @Test
    public void rewardsUnlockTheNextTopicAndAPurchaseUnlocksAll() {
        TestDatabase db = open();
        // Before any reward only topics 0 and 1 are unlocked. Random questions therefore come only
        // from those two: 2 × 4 = 8, even when 50 are asked for.
        assertEquals(list("0", "1"), sortedStrings(db.getUnlockedTopicIds()));
        for (Question q : db.getRandomQuestionsLimited(50)) assertTrue(q.getTopicIndex() < 2);
        assertEquals(8, db.getRandomQuestionsLimited(50).size());

        // The first Twitter share unlocks topic 2, leaving "3". A second share unlocks nothing
        // more, random questions grow to 3 × 4 = 12, and this does not count as the full version.
        SocialRewards.grantShareTwitter(app, settings(), false);
        assertEquals("3", lockedTopics(open()));
        SocialRewards.grantShareTwitter(app, settings(), false);
        assertEquals("3", lockedTopics(open()));
        assertEquals(12, open().getRandomQuestionsLimited(50).size());
        assertFalse(AppHelper.isFullVersionPurchased(open()));

        // Unlocking the last topic leaves none locked. unlockOneCategory then returns false, and
        // having every topic open counts as the full version.
        SocialRewards.unlockNextCategory(app, false);
        assertEquals("", lockedTopics(open()));
        assertFalse(open().unlockOneCategory(true));
        assertTrue(AppHelper.isFullVersionPurchased(open()));
    }

    @Test
    public void purchaseIsRecordedOnceAndUnlocksEveryTopic() {
        TestDatabase db = open();
        assertFalse(db.ownsItem("unlock_full_version"));
        // Recording the purchase returns a positive row id and queues the item for upload under
        // the unique id passed in, until its flag is cleared. ownsItem matches by product id, so
        // another product stays unowned.
        assertTrue(db.insertOwnedItem("unlock_full_version", "GPA.1234", null, true) > 0);
        assertTrue(db.ownsItem("unlock_full_version"));
        assertFalse(db.ownsItem("unlock_combined"));
        List<OwnedItem> toUpload = db.getOwnedItemsToUpload();
        assertEquals(1, toUpload.size());
        assertEquals("GPA.1234", toUpload.get(0).getUniqueId());
        db.setOwnedItemNeedUpload(toUpload.get(0).getId(), false);
        assertTrue(db.getOwnedItemsToUpload().isEmpty());

        // Owning the item does not open the topics by itself. After unlockAllCategoriesOf runs for
        // both banks, all 16 questions can be drawn.
        assertFalse(AppHelper.isCategoryAccessGranted(db));
        db.unlockAllCategoriesOf(true);
        db.unlockAllCategoriesOf(false);
        assertEquals("", lockedTopics(db));
        assertTrue(AppHelper.isCategoryAccessGranted(db));
        assertEquals(16, db.getRandomQuestionsLimited(50).size());
    }

    @Test
    public void resetStatisticsAndFlagsClearsProgress() {
        TestDatabase db = open();
        // One streak on id 5, which falls in Attitude, gives 1 of 4 = 25 progress before the
        // reset.
        db.setAttempts(5, 3);
        db.flagQuestion(5, true, true);
        db.insertVehicleTestLog(500, 0, false, 100f, true);
        db.saveAnswers(answers("AT001", 1L), 500);
        app.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).edit().putInt("AL001CaseStudy", 2).commit();
        assertEquals(25, db.getCategories(true).get(1).getProgress());

        // Settings > reset statistics, then reset flags.
        db.resetAttempts(true);
        db.clearTests();
        db.clearLogs();
        long resetTime = db.resetFlags(settings());

        assertEquals(0, open().getCategories(true).get(1).getProgress());
        assertEquals(0, db.countFlagged());
        assertTrue(db.getTestsToUpload().isEmpty());
        assertTrue(db.getAnswerLogGroups().isEmpty());
        assertEquals(resetTime, settings().getLong("flags_last_reset_time", 0));
        assertTrue(app.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void olderInstalledBankIsReplacedAndEarnedRewardsReappliedOnce() throws Exception {
        // Installs a copy of the shipped bank by hand, then makes it look older: every question's
        // text is changed, every topic is locked, and the schema version is set to 8.
        File installed = app.getDatabasePath("theory_database.db");
        installed.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("databases/theory_database.db");
             OutputStream out = new FileOutputStream(installed)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("UPDATE questions SET question='old text'");
        old.execSQL("UPDATE primary_categories SET is_locked=1");
        old.setVersion(8);
        old.close();
        settings().edit().putBoolean("rate_done", true).putBoolean("sharing_on_twitter_done", true)
                .putBoolean("analytics_enabled_current_value", false).commit();

        // Opened first without an Activity: the bank is re-copied, the hook waits for one.
        TestDatabase db = open();
        // Opening replaces the copy with version 9, the original text and the bank's own locks on
        // topics 2 and 3. The stored rewards are not applied yet, and no dialog has shown.
        assertEquals(9, db.db.getVersion());
        assertFalse(db.queryQuestions("_id IN (1)", null, null, null).get(0).getContent().equals("old text"));
        assertEquals("23", lockedTopics(db));
        assertNull(ShadowDialog.getLatestDialog());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With an Activity present, the posted work runs once the main looper idles. The two
        // stored rewards unlock topics 2 and 3, and a dialog appears.
        new TestDatabase(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", lockedTopics(open()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        // Opening again after the dismissal must not show a dialog, because the latest dialog is
        // still the dismissed one.
        new TestDatabase(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static List<String> sortedStrings(List<Long> values) {
        List<String> strings = new ArrayList<>();
        for (Long v : values) strings.add(String.valueOf(v));
        Collections.sort(strings);
        return strings;
    }
}
