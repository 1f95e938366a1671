/*
 * Robolectric tests that go from the main screen's navigation drawer into the personal trainer
 * screen and the learning curve screen, then check what those screens show and what they write to
 * the test database. Each click that posts work is followed by idle(). started() turns the intent
 * that the previous activity launched into a set-up activity of the expected class. The trainer
 * tests move through the question pager with answer() and the results button, then read back test
 * logs and answer rows. The curve tests seed logs and answers first, then open the screen and
 * change the goal through its dialog.
 */
package com.lanrizo.theorytest.personaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.AnswerRecord;
import app.database.TestDatabase;
import app.database.TestLog;
import review.Question;
import s2.PersonalTrainerFragment;

@RunWith(RobolectricTestRunner.class)
public class PersonalTrainerJobsTest {

    /**
     * Runs every task queued on the main looper, so posted work such as fragment swaps, dialogs
     * and pager moves has taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TestDatabase db() {
        // Builds a new handle over the Robolectric application on each call; every test passes
        // true as the second argument.
        return new TestDatabase(RuntimeEnvironment.getApplication(), true);
    }

    /** MainActivity with the drawer's Personal trainer screen open. */
    private static MainActivity openScreen() {
        // setup() takes the activity through create, start and resume with a visible window, so
        // the navigation view can be found and its menu action dispatched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.personal_trainer_item, 0);
        // This idle lets the swap into the fragment container finish before callers look the
        // fragment up.
        idle();
        return main;
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Pops the oldest intent this activity launched that has not been read yet, so two calls
        // on the same activity return successive launches.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if a different screen was opened; building with the same intent carries
        // its extras into the new activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PersonalTrainerActivity startFromDrawer() {
        MainActivity main = openScreen();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Confirms that the drawer action put the trainer fragment in the container before its
        // start button is clicked.
        assertTrue(screen instanceof PersonalTrainerFragment);
        screen.getView().findViewById(R.id.start_personal_trainer_button).performClick();
        PersonalTrainerActivity trainer = started(main, PersonalTrainerActivity.class);
        idle();
        return trainer;
    }

    private static View page(FragmentActivity activity) {
        // The pager keeps neighbouring pages attached, but its fragment adapter marks only the
        // current page as menu-visible, so this returns the page on screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionFragment && f.isMenuVisible()) return f.getView();
        }
        throw new AssertionError("no question on screen");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the answers in turn until the question is complete and its explanation shows. */
    private static void answer(FragmentActivity activity) {
        ViewGroup answers = page(activity).findViewById(R.id.answers_container);
        for (int i = 0; i < answers.getChildCount(); i++) {
            // Checked before each tap, so nothing more is tapped once the explanation card shows;
            // the page is looked up again each time in case the current page changed.
            if (page(activity).findViewById(R.id.dvsa_explanation_cardview).getVisibility() == View.VISIBLE) return;
            // Children without click listeners are not answers and are skipped.
            if (answers.getChildAt(i).hasOnClickListeners()) answers.getChildAt(i).performClick();
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int answerRows() {
        int rows = 0;
        // Adds up the list sizes over every session in the map, giving the total number of stored
        // answer rows.
        for (List<AnswerRecord> session : db().getLogsByDate(null).values()) rows += session.size();
        return rows;
    }

    @Test
    public void trainerPicksWrongFirstSkipsExplainsAndShowsResults() {
        List<Question> unlocked = db().getRandomQuestions();
        // The last unlocked question gets -2 attempts. The test expects it on the first page, so
        // it cannot get there by list order alone.
        Question wrongBefore = unlocked.get(unlocked.size() - 1);
        db().setAttempts(wrongBefore.getId(), -2);

        PersonalTrainerActivity trainer = startFromDrawer();
        ViewPager pager = trainer.findViewById(R.id.questions_viewpager);
        // One pager page for each question that getRandomQuestions returns.
        assertEquals(unlocked.size(), pager.getAdapter().getCount());
        assertEquals(wrongBefore.getContent(), text(page(trainer), R.id.question_content_textview));
        // The toolbar title is the topic name at the question's topic index.
        assertEquals(db().getTopicNames().get(wrongBefore.getTopicIndex()),
                ((Toolbar) trainer.findViewById(R.id.toolbar)).getTitle().toString());

        trainer.findViewById(R.id.question_mark_button).performClick();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wrongBefore.getExplanation(),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.dismiss();

        Button next = trainer.findViewById(R.id.next_question_button);
        // Before an answer the button reads SKIP; it reads NEXT once page 1 is answered, and SKIP
        // again on the unanswered page 2.
        assertEquals("SKIP", next.getText().toString());
        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        answer(trainer);
        assertEquals("NEXT", next.getText().toString());
        next.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("SKIP", next.getText().toString());

        trainer.findViewById(R.id.results_button).performClick();
        confirm();
        // A single non-mock log was saved, and only the one answered question produced an answer
        // row; the skipped first page did not.
        TestLog log = db().queryTests(null, null).get(0);
        assertFalse(log.isMock());
        assertEquals(1, answerRows());
        assertTrue(trainer.isFinishing());
        ResultsActivity results = started(trainer, ResultsActivity.class);
        // The default of true makes a missing extra fail the check instead of passing it.
        assertFalse(results.getIntent().getBooleanExtra("results_are_for_mock_test", true));
    }

    @Test
    public void resultsWithNothingAnsweredShowTheFirstQuestionAndSaveNoAnswers() {
        PersonalTrainerActivity trainer = startFromDrawer();
        trainer.findViewById(R.id.results_button).performClick();
        confirm();
        // With nothing answered the saved result is zero and no answer rows are stored.
        assertEquals(0f, db().queryTests(null, null).get(0).getResult(), 0f);
        assertEquals(0, answerRows());
        ResultsActivity results = started(trainer, ResultsActivity.class);
        // The where clause lists exactly one id in parentheses: only the first question shown.
        assertTrue(results.getIntent().getStringExtra("questions_where_clause").matches("_id IN \\(\\d+\\)"));
    }

    private static double latest(LearningCurveActivity curve) {
        // Reads the graph's point list; its last entry is the most recent session.
        List<Map.Entry<Long, Double>> points =
                ((LearningCurveGraph) curve.findViewById(R.id.learning_curve_graph)).pastProgressList;
        return points.get(points.size() - 1).getValue();
    }

    @Test
    public void learningCurveDrawsOneSessionAgainstTheGoalAndTheDialogChangesIt() {
        List<Question> questions = db().getRandomQuestions();
        Map<String, Object> session = new HashMap<>();
        // One session: two questions with value 1 and one with -1, saved under the same timestamp
        // as its test log.
        session.put(questions.get(0).getAcceptedId(), 1L);
        session.put(questions.get(1).getAcceptedId(), 1L);
        session.put(questions.get(2).getAcceptedId(), -1L);
        long now = AppHelper.getCurrentTimestampSince2001();
        db().insertVehicleTestLog(now, 0, false, 66f, true);
        db().saveAnswers(session, now);

        MainActivity main = openScreen();
        Toolbar bar = main.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.learning_curve_menu_item).isVisible());
        bar.getMenu().performIdentifierAction(R.id.learning_curve_menu_item, 0);
        LearningCurveActivity curve = started(main, LearningCurveActivity.class);
        idle();
        int total = db().countQuestionsInTopics();
        // At the default goal of two in a row the two correct answers give 2 out of 2 × total.
        // With 16 questions, for example, that is 2/32 = 0.0625; at a goal of one it becomes 2/16
        // = 0.125, as checked below.
        assertEquals(2.0 / (2 * total), latest(curve), 1e-9);
        assertEquals(View.GONE, curve.findViewById(R.id.no_results_yet_textview).getVisibility());
        View graph = curve.findViewById(R.id.learning_curve_graph);
        // A view that was never measured has zero size, so it is laid out at 480×240 before
        // drawing onto a bitmap canvas of the same size.
        graph.layout(0, 0, 480, 240);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        // the latest value, drawn last, on its white box
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int label = drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).paint.getColor();
        // 4.5:1 is the usual minimum contrast for normal-size text.
        assertTrue(ColorUtils.calculateContrast(label, Color.WHITE) >= 4.5);

        TextView goal = curve.findViewById(R.id.personal_goal_textview);
        assertEquals("Two times in a row", goal.getText().toString());
        goal.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) curve.getSupportFragmentManager()
                .findFragmentByTag("choosePersonalGoalDialogFragment");
        // The dialog opens with the current goal, two times, already checked.
        assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.two_times_radiobutton)).isChecked());
        dialog.getDialog().findViewById(R.id.one_time_radiobutton).performClick();
        idle();
        assertEquals("One time", goal.getText().toString());
        // Choosing one time relabels the goal, stores 1 under personal_target in app_settings and
        // recomputes the latest point.
        assertEquals(1, curve.getSharedPreferences("app_settings", 0).getInt("personal_target", 0));
        assertEquals(2.0 / total, latest(curve), 1e-9);
        // Passes whether the dialog was removed or only hidden.
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void learningCurveShowsTheFinishDateAfterAFewSessionsAndDropsItForAFarGoal() {
        List<Question> questions = db().getRandomQuestions();
        long now = AppHelper.getCurrentTimestampSince2001();
        for (int day = 0; day < 4; day++) {
            Map<String, Object> session = new HashMap<>();
            session.put(questions.get(day).getAcceptedId(), 1L);
            // Day 0 is logged 3 × 86400 before now and day 3 at now, so the four sessions are a
            // day apart, each with one correct answer.
            db().insertVehicleTestLog(now - (3 - day) * 86400L, 0, false, 100f, true);
            db().saveAnswers(session, now - (3 - day) * 86400L);
        }
        MainActivity main = openScreen();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.learning_curve_menu_item, 0);
        LearningCurveActivity curve = started(main, LearningCurveActivity.class);
        // A date of three-letter month, two-digit day and four-digit year.
        assertTrue(text(curve.getWindow().getDecorView(), R.id.finish_date_actual_date_textview)
                .matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));
        // ten in a row puts the finish past the five years shown
        curve.findViewById(R.id.personal_goal_textview).performClick();
        idle();
        ((DialogFragment) curve.getSupportFragmentManager().findFragmentByTag("choosePersonalGoalDialogFragment"))
                .getDialog().findViewById(R.id.ten_times_radiobutton).performClick();
        idle();
        assertEquals("", text(curve.getWindow().getDecorView(), R.id.finish_date_actual_date_textview));
    }

    @Test
    public void learningCurveWithNoLogsSaysSo() {
        MainActivity main = openScreen();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.learning_curve_menu_item, 0);
        LearningCurveActivity curve = started(main, LearningCurveActivity.class);
        // With no logs the empty-state text shows. Laying out and drawing the graph below must
        // still complete without throwing.
        assertEquals(View.VISIBLE, curve.findViewById(R.id.no_results_yet_textview).getVisibility());
        View graph = curve.findViewById(R.id.learning_curve_graph);
        graph.layout(0, 0, 480, 240);
        graph.draw(new Canvas(Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888)));
    }
}
