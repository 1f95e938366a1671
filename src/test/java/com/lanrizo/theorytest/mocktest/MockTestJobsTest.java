/*
 * Exercises the mock test started from the drawer: its countdown, pause, flagging, review filters,
 * time-up and exit, and the records they save. wait(seconds) advances the main looper clock, so
 * the on-screen timer, parsed from mm:ss by secondsLeft, can be checked to the second. The last
 * built MockTestActivity controller is kept in a static field so the rotation test can recreate
 * that activity. Saved outcomes are read back from TestDatabase's test log and its per-answer
 * rows.
 */
package com.lanrizo.theorytest.mocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.database.AnswerRecord;
import app.database.TestDatabase;
import app.database.TestLog;
import r2.MockTestFragment;

@RunWith(RobolectricTestRunner.class)
public class MockTestJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int seconds) {
        // idleFor moves the main looper clock forward and runs everything that falls due within
        // it, so a once-a-second tick fires that many times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static TestDatabase db() {
        return new TestDatabase(RuntimeEnvironment.getApplication(), true);
    }

    /**
     * Each startFromDrawer call overwrites this, so it always holds the newest activity's
     * controller.
     */
    private static ActivityController<MockTestActivity> controller;

    /** The drawer's Mock test screen, its start button, and the activity it starts. */
    private static MockTestActivity startFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.mock_test_item, 0);
        idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof MockTestFragment);
        screen.getView().findViewById(R.id.start_mock_test_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MockTestActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(MockTestActivity.class, started).setup();
        MockTestActivity test = controller.get();
        idle();
        return test;
    }

    private static int answerRows() {
        int rows = 0;
        // getLogsByDate(null) groups saved answers by session; summing the session sizes counts
        // one row for each saved answer.
        for (List<AnswerRecord> session : db().getLogsByDate(null).values()) rows += session.size();
        return rows;
    }

    private static int secondsLeft(MockTestActivity test) {
        String[] time = text(test, R.id.timer_textview).split(":");
        // "56:57" gives 56*60 + 57 = 3417 seconds; only the mm:ss form is handled.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    private static String text(MockTestActivity test, int id) {
        return ((TextView) test.findViewById(id)).getText().toString();
    }

    /** Picks as many answers as the page on screen asks for (the first ones). */
    private static void answer(MockTestActivity test) {
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionFragment && f.isMenuVisible()) {
                TextView choose = f.getView().findViewById(R.id.choose_answers_textview);
                int picks = choose.getVisibility() == View.VISIBLE
                        ? Integer.parseInt(choose.getText().toString().replaceAll("\\D", "")) : 1;
                ViewGroup answers = f.getView().findViewById(R.id.answers_container);
                for (int i = 0; i < answers.getChildCount() && picks > 0; i++) {
                    // Only children with click listeners are treated as answers; other children
                    // are skipped.
                    if (answers.getChildAt(i).hasOnClickListeners()) {
                        answers.getChildAt(i).performClick();
                        picks--;
                    }
                }
                return;
            }
        }
        throw new AssertionError("no answer on screen");
    }

    /**
     * Opens the review sheet, found by its fragment tag, and clicks one of its options; that
     * option's own handler decides what happens next.
     */
    private static void review(MockTestActivity test, int option) {
        test.findViewById(R.id.review_button).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) test.getSupportFragmentManager()
                .findFragmentByTag("bottom_sheet_mock_test");
        sheet.getDialog().findViewById(option).performClick();
        idle();
    }

    private static String sheetText(MockTestActivity test, int id) {
        test.findViewById(R.id.review_button).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) test.getSupportFragmentManager()
                .findFragmentByTag("bottom_sheet_mock_test");
        View view = sheet.getDialog().findViewById(id);
        // A hidden line reads as "". Dismissing the sheet afterwards lets the next review or
        // sheetText call open a fresh one.
        String s = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        sheet.dismiss();
        idle();
        return s;
    }

    private static void confirm() {
        // Confirms whichever alert dialog opened last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Results must open flagged as a mock, the test activity must finish, and ResultsActivity must
     * build from the intent it was sent.
     */
    private static void assertResultsOpen(MockTestActivity test) {
        Intent results = shadowOf(test).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("results_are_for_mock_test", false));
        assertTrue(test.isFinishing());
        assertNotNull(Robolectric.buildActivity(ResultsActivity.class, results).setup().get());
    }

    /** The flag's colour, flagged or not, stands out from what is behind it: its own background, else its bar's. */
    public static void assertFlagShows(ImageView flag) {
        Drawable behind = flag.getBackground() != null ? flag.getBackground() : ((View) flag.getParent()).getBackground();
        // The casts require a PorterDuffColorFilter tint and a ColorDrawable background; the
        // contrast ratio must reach at least 3.
        int tint = ((PorterDuffColorFilter) flag.getColorFilter()).getColor();
        assertTrue(ColorUtils.calculateContrast(tint, ((ColorDrawable) behind).getColor()) >= 3);
    }

    @Test
    public void mockTestTimesPausesFiltersAndShowsResults() {
        // The same query limited to 50 gives the question count the screen must show. More than 2
        // questions are needed for the filters below to differ.
        int total = db().getRandomQuestionsLimited(50).size();
        assertTrue(total > 2);
        MockTestActivity test = startFromDrawer();
        assertEquals("Question 1 of " + total, text(test, R.id.question_number_textview));
        int left = secondsLeft(test);
        // More than 56 minutes remain at the start; the full time is 57 minutes, which the
        // duration checks rely on.
        assertTrue(left > 56 * 60);
        wait(3);
        assertEquals(left - 3, secondsLeft(test));

        // Pausing hides the questions, and 60 s later the clock still reads left - 3, so the
        // countdown stops while paused.
        test.findViewById(R.id.pause_timer_button).performClick();
        assertEquals(View.GONE, test.findViewById(R.id.questions_viewpager).getVisibility());
        wait(60);
        assertEquals(left - 3, secondsLeft(test));
        test.findViewById(R.id.test_paused_textview).performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.questions_viewpager).getVisibility());
        wait(2);
        // After resuming, 2 more seconds pass: left - 5.
        assertEquals(left - 5, secondsLeft(test));

        answer(test);
        test.findViewById(R.id.next_question_button).performClick();
        idle();
        assertEquals("Question 2 of " + total, text(test, R.id.question_number_textview));
        // The flag must stand out both before and after it is set.
        assertFlagShows(test.findViewById(R.id.flag_button));
        test.findViewById(R.id.flag_button).performClick();
        assertFlagShows(test.findViewById(R.id.flag_button));
        // Only question 1 is answered, so total - 1 questions remain unanswered, and question 2 is
        // the one flagged.
        assertEquals((total - 1) + " questions unanswered",
                sheetText(test, R.id.questions_unanswered_textview));
        assertEquals("1 question flagged", sheetText(test, R.id.questions_flagged_textview));

        // Each review option refilters the pager: 1 flagged question, then total - 1 unanswered,
        // then all total.
        review(test, R.id.review_flagged_textview);
        assertEquals("Question 1 of 1", text(test, R.id.question_number_textview));
        review(test, R.id.review_unanswered_textview);
        assertEquals("Question 1 of " + (total - 1), text(test, R.id.question_number_textview));
        review(test, R.id.review_all_textview);
        assertEquals("Question 1 of " + total, text(test, R.id.question_number_textview));

        review(test, R.id.show_results_textview);
        confirm();
        List<TestLog> logs = db().queryTests(null, null);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).isMock());
        // Duration is 57 minutes minus the time left. If the timer first read 3419 s, it reads
        // 3414 after 5 s of running, so the log holds 3420 - 3414 = 6 s, within 1 s.
        assertEquals(57 * 60 - (left - 5), logs.get(0).getDuration(), 1);
        // The one answered question gives one answer row.
        assertEquals(1, answerRows());
        assertResultsOpen(test);
    }

    @Test
    public void timeUpSavesAMockAndExitSavesItAsNotFinished() {
        MockTestActivity test = startFromDrawer();
        answer(test);
        // Letting the full 57 minutes pass opens a time-up dialog that cannot be cancelled.
        // Confirming it saves a mock whose duration is the whole 3420 s.
        wait(57 * 60);
        Dialog timeUp = ShadowDialog.getLatestDialog();
        assertTrue(timeUp.isShowing());
        assertFalse(shadowOf(timeUp).isCancelable());
        confirm();
        TestLog log = db().queryTests(null, null).get(0);
        assertTrue(log.isMock());
        assertEquals(57 * 60, log.getDuration(), 1);
        assertResultsOpen(test);

        // A second run left with Back and confirmed is still logged, but not as a mock. Ordering
        // by _id puts it second, and its one answer brings the answer rows to 2.
        MockTestActivity exited = startFromDrawer();
        answer(exited);
        exited.onBackPressed();
        confirm();
        assertTrue(exited.isFinishing());
        List<TestLog> logs = db().queryTests(null, "_id");
        assertEquals(2, logs.size());
        assertFalse(logs.get(1).isMock());
        assertEquals(2, answerRows());
    }

    @Test
    public void rotatingKeepsOneTimerAndOneTimeUp() {
        MockTestActivity old = startFromDrawer();
        wait(3);
        int left = secondsLeft(old);
        // recreate builds a new activity from the same controller. The old activity's display must
        // stay at left while the new one counts down 2 s, within 1 s. After 57 more minutes
        // exactly one dialog has been shown, so only one time-up fired.
        MockTestActivity test = controller.recreate().get();
        idle();
        wait(2);
        assertEquals(left, secondsLeft(old));
        assertEquals(left - 2, secondsLeft(test), 1);
        wait(57 * 60);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void reviewingUnansweredWhenAllAreAnsweredSaysSoAndStaysPut() {
        MockTestActivity test = startFromDrawer();
        int total = db().getRandomQuestionsLimited(50).size();
        // Answers every question and steps past each one. The dialog that opens after the last
        // step is dismissed before the sheet is used.
        for (int i = 0; i < total; i++) {
            answer(test);
            test.findViewById(R.id.next_question_button).performClick();
            idle();
        }
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("0 questions unanswered", sheetText(test, R.id.questions_unanswered_textview));
        // With nothing unanswered, the unanswered filter only shows a toast and leaves the pager
        // on the last question, total of total.
        review(test, R.id.review_unanswered_textview);
        assertEquals("No unanswered questions", ShadowToast.getTextOfLatestToast());
        assertEquals("Question " + total + " of " + total, text(test, R.id.question_number_textview));
    }
}
