/*
 * Walks the case studies screen from the drawer through a test, its saved marks, results and
 * review, idling the paused main looper after each click. Entering a case study shows its scenario
 * in a dialog; scenarioShown reads that dialog and dismisses it, so the next one can be told
 * apart. Marks are checked in the prefs_case_studies SharedPreferences under the question id plus
 * "CaseStudy", and the finished test in TestDatabase's log. SAM and ALEX are the expected openings
 * of the two scenarios, and FOG is the expected text of question 1.
 */
package com.lanrizo.theorytest.case_studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.database.TestDatabase;
import app.database.TestLog;
import i2.CaseStudiesFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CaseStudiesJobsTest {

    private static final String SAM = "Sam rides to work on a wet and foggy autumn morning.";
    private static final String FOG = "The fog thickens as Sam leaves town. When must Sam use the headlight?";
    private static final String ALEX = "Alex has just had new tyres fitted and sets off on a long trip.";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top, which is then closed. */
    private static String scenarioShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing fails if the latest dialog was already dismissed, so each call proves that a
        // new scenario dialog opened since the last one.
        assertTrue(dialog.isShowing());
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.dismiss();
        idle();
        return message;
    }

    /**
     * Returns the first fragment that has a view and a visible menu, relying on the page on screen
     * being the one so marked. The error fires when none qualifies.
     */
    private static Fragment shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.isMenuVisible()) return f;
        }
        throw new AssertionError("no question on screen");
    }

    private static QuestionFragment page(FragmentActivity activity) {
        return (QuestionFragment) shown(activity);
    }

    /**
     * Looks the view up in the whole activity rather than the current page, then idles.
     */
    private static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** From the drawer: chooses the listed case studies at the given rows and starts the test. */
    private static CaseStudiesQuestionsActivity start(int... rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.case_studies_item, 0);
        idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof CaseStudiesFragment);
        ListView list = screen.getView().findViewById(R.id.case_studies_listview);
        // The list must hold exactly two case studies, at rows 0 and 1.
        assertEquals(2, list.getCount());
        for (int row : rows) list.setItemChecked(row, true);
        screen.getView().findViewById(R.id.start_case_studies_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // With no row checked, no activity starts and a toast asks for a choice. Returning null
        // lets the caller assert this path.
        if (rows.length == 0) {
            assertNull(started);
            assertEquals("Choose at least one case study", ShadowToast.getTextOfLatestToast());
            return null;
        }
        assertEquals(CaseStudiesQuestionsActivity.class.getName(), started.getComponent().getClassName());
        CaseStudiesQuestionsActivity test = Robolectric.buildActivity(CaseStudiesQuestionsActivity.class, started).setup().get();
        idle();
        return test;
    }

    @Test
    public void twoCaseStudiesShowTheirScenariosSaveMarksAndOpenResultsAndReview() {
        // The empty choice is checked first, on its own MainActivity.
        assertNull(start());
        CaseStudiesQuestionsActivity test = start(0, 1);
        assertTrue(scenarioShown().startsWith(SAM));
        // The two case studies give 8 questions between them, four each. The first covers
        // questions 1-4, so the second scenario appears on reaching question 5.
        assertEquals("Question 1 of 8", text(test.getWindow().getDecorView(), R.id.question_number_textview));
        assertEquals(FOG, text(page(test).getView(), R.id.question_content_textview));
        // A correct answer to question 1 sets RW004CaseStudy to 1.
        page(test).findCorrectAnswerView().performClick();
        idle();
        for (int i = 0; i < 3; i++) click(test, R.id.next_question_button);
        assertEquals("Question 4 of 8", text(test.getWindow().getDecorView(), R.id.question_number_textview));
        click(test, R.id.next_question_button);
        assertTrue(scenarioShown().startsWith(ALEX));
        // Going back from question 5 to question 4 reshows the first scenario, and going forward
        // again reshows the second. The dialog follows each crossing in both directions.
        click(test, R.id.previous_question_button);
        assertTrue(scenarioShown().startsWith(SAM));
        click(test, R.id.next_question_button);
        assertTrue(scenarioShown().startsWith(ALEX));
        // scenario_button reopens the current case study's scenario on demand.
        click(test, R.id.scenario_button);
        assertTrue(scenarioShown().startsWith(ALEX));
        QuestionFragment sm004 = page(test);
        View wrong = null;
        ViewGroup answers = sm004.getView().findViewById(R.id.answers_container);
        // The wrong answer is the first clickable child of the answers container that is not the
        // correct one; children without click listeners are skipped.
        for (int i = 0; i < answers.getChildCount() && wrong == null; i++) {
            if (answers.getChildAt(i).hasOnClickListeners() && answers.getChildAt(i) != sm004.findCorrectAnswerView()) {
                wrong = answers.getChildAt(i);
            }
        }
        wrong.performClick();
        idle();
        // Three more steps reach question 8. One more step past the last question asks to finish,
        // and the positive button confirms.
        for (int i = 0; i < 3; i++) click(test, R.id.next_question_button);
        click(test, R.id.next_question_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        SharedPreferences marks = test.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
        // Only the two answered questions get a mark, +1 for the correct one and -1 for the wrong
        // one. Unanswered questions write nothing, so the prefs hold exactly 2 entries.
        assertEquals(1, marks.getInt("RW004CaseStudy", 0));
        assertEquals(-1, marks.getInt("SM004CaseStudy", 0));
        assertEquals(2, marks.getAll().size());
        List<TestLog> logs = new TestDatabase(test, true).queryTests(null, null);
        // One test is logged, recording 50.0 for one correct answer, one wrong answer and six
        // unanswered questions.
        assertEquals(1, logs.size());
        assertEquals(50.0, logs.get(0).getResult(), 0.01);

        Intent resultsIntent = shadowOf(test).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), resultsIntent.getComponent().getClassName());
        // The test activity finishes itself as it opens the results.
        assertTrue(test.isFinishing());
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, resultsIntent).setup().get();
        idle();
        RecyclerView rows = results.findViewById(R.id.filtered_questions_recyclerview);
        // A RecyclerView binds no rows before measure and layout; the 10000 px tall layout lets
        // position 1 be bound.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 10000);
        idle();
        // Question 1 sits at adapter position 1, not 0.
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(1);
        assertEquals(FOG, text(first.itemView, R.id.question_content_textview));
        // Clicking that row opens the review, which must show the same question.
        first.itemView.performClick();
        Intent reviewIntent = shadowOf(results).getNextStartedActivity();
        assertEquals(QuestionsReviewActivity.class.getName(), reviewIntent.getComponent().getClassName());
        QuestionsReviewActivity review = Robolectric.buildActivity(QuestionsReviewActivity.class, reviewIntent).setup().get();
        idle();
        assertEquals(FOG, text(shown(review).getView(), R.id.question_content_textview));
    }

    @Test
    public void aCaseStudyMarkBuildsOnItsOwnLastMarkNotOnPractice() {
        TestDatabase db = new TestDatabase(RuntimeEnvironment.getApplication(), true);
        db.saveQuestionAttempts("RW004", -3);
        db.saveQuestionAttempts("RW004CaseStudy", 2);
        CaseStudiesQuestionsActivity test = start(0);
        assertTrue(scenarioShown().startsWith(SAM));
        assertEquals("Question 1 of 4", text(test.getWindow().getDecorView(), R.id.question_number_textview));
        page(test).findCorrectAnswerView().performClick();
        idle();
        assertEquals(3, test.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).getInt("RW004CaseStudy", 0));
    }
}
