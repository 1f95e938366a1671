/*
 * Drives the practice test end to end under Robolectric with the main looper paused, so each step
 * is followed by an idle before asserting. Tests launch the main screen, open a test through the
 * helpers imported from PracticeJobsTest, and answer each page right or wrong by its accepted id.
 * They then check the saved database rows, the results list with its filters, the review pager and
 * the PDF print job. The Printer shadow replaces PrintManager.print so the results screen's print
 * request is recorded rather than sent to the system. finish, list, item and questions carry a
 * finished test through to the results screen and read its rows.
 */
package com.lanrizo.theorytest.questions;

import static com.lanrizo.theorytest.practice.PracticeJobsTest.answer;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.button;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.click;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.db;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.idle;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.launch;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.next;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.number;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.page;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.question;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.row;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.tap;
import static com.lanrizo.theorytest.practice.PracticeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.practice.PracticeSettingsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import app.database.AnswerRecord;
import review.Question;

/** The practice test, its results (filters, PDF) and the review. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PracticeTestJobsTest.Printer.class)
public class PracticeTestJobsTest {

    /** Takes the job the results screen hands to the print manager. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Hold the arguments of the latest print call so a test can inspect them after clicking
         * the PDF button; they are static because Robolectric, not the test, creates the shadow
         * instance.
         */
        static String job;
        static PrintDocumentAdapter adapter;

        /**
         * Replaces PrintManager.print for every test in this class, recording the name and adapter
         * and returning null, so no print job is created.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = name;
            adapter = documentAdapter;
            return null;
        }
    }

    /**
     * Accepted ids that are answered wrongly. In an 8-question test this leaves 5 right, so the
     * saved result is 5 / 8 = 62.5 and the results header rounds it to 63%.
     */
    static final Set<String> WRONG = Set.of("AL001", "AL003", "AT002");

    /** Answers all 8 pages, right unless the question is in wrong, and confirms the results. */
    static ResultsActivity finish(QuestionsActivity test, Set<String> wrong) {
        for (int i = 0; i < 8; i++) {
            // The current page is read again each round because the next click moves the pager to
            // another page; the second argument is true when the answer should be right.
            answer(page(test), !wrong.contains(question(page(test)).getAcceptedId()));
            click(test, R.id.next_question_button);
        }
        // After the eighth next click there are no more pages, so the finish dialog is showing and
        // its positive button confirms.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());
        // Robolectric records the next activity but does not start it, so the results screen is
        // built from the recorded intent, and idle lets its list load.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(test).getNextStartedActivity()).setup().get();
        idle();
        return results;
    }

    static RecyclerView list(ResultsActivity results) {
        return results.findViewById(R.id.filtered_questions_recyclerview);
    }

    static View item(ResultsActivity results, int position) {
        // Scrolling first makes the RecyclerView bind the row, because
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        list(results).scrollToPosition(position);
        idle();
        return list(results).findViewHolderForAdapterPosition(position).itemView;
    }

    static int questions(ResultsActivity results) {
        int n = 0;
        // Counts items of view type 1, which the tests treat as question rows; the score summary
        // at position 0 is not counted, so an unfiltered 8-question test gives 8.
        for (int i = 0; i < list(results).getAdapter().getItemCount(); i++) n += list(results).getAdapter().getItemViewType(i) == 1 ? 1 : 0;
        return n;
    }

    @Test
    public void practiceTestMarksFlagsExplainsMovesAndSavesWhenFinished() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        // Choosing two rows gives an 8-question test, as the 'of 8' checks show; the second test
        // picks one row and gets 4.
        tap(main, 1, 2);
        QuestionsActivity test = next(main);
        // Previous on the first page stays on question 1.
        click(test, R.id.previous_question_button);
        assertEquals("Question 1 of 8", number(test));
        click(test, R.id.question_mark_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The id is read before flagging so the database check below can find the single flagged
        // question.
        long flagged = question(page(test)).getId();
        click(test, R.id.flag_button);
        for (int i = 1; i <= 8; i++) {
            QuestionFragment page = page(test);
            answer(page, !WRONG.contains(question(page).getAcceptedId()));
            // With the default setting each answer is marked at once: the explanation card appears
            // and the first choice is disabled, so the pick cannot change.
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.dvsa_explanation_cardview).getVisibility());
            assertFalse(((ViewGroup) page.getView().findViewById(R.id.answers_container)).getChildAt(0).isEnabled());
            // Going back to question 2 and forward again checks that navigation leaves the
            // answered page intact and that the following next click still reaches question 4.
            if (i == 3) {
                click(test, R.id.previous_question_button);
                assertEquals("Question 2 of 8", number(test));
                click(test, R.id.next_question_button);
            }
            click(test, R.id.next_question_button);
        }
        // The eighth next click cannot move past the last page and opens the finish dialog
        // instead; its negative button keeps the test open.
        assertEquals("Question 8 of 8", number(test));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(test.isFinishing());
        // Finishing through the results button saves the test, which the database checks below
        // rely on.
        click(test, R.id.results_button);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ResultsActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        // Five right out of eight gives 62.5, stored as the result of the only saved test.
        assertEquals(62.5f, db().queryTests(null, null).get(0).getResult(), 0.01f);
        List<AnswerRecord> log = db().getLogsByDate(null).values().iterator().next();
        assertEquals(8, log.size());
        // Each answer log row scores 1 for a right answer and -1 for a wrong one.
        for (AnswerRecord r : log) assertEquals(WRONG.contains(r.getQuestionId()) ? -1 : 1, r.getScore());
        for (Question q : db().queryQuestions("_id<=8", null, null, null)) {
            // getPosition holds the question's latest mark: 1 when it was answered right and -1
            // when wrong. Only the question flagged above has its label visible.
            assertEquals(q.getAcceptedId(), WRONG.contains(q.getAcceptedId()) ? -1 : 1, q.getPosition());
            assertEquals(q.getId() == flagged, q.isLabelVisible());
        }
        // Taking main through stop and restart makes it show the updated rows. Alertness had AL001
        // and AL003 wrong, 2 of 4 right, so 50%; Attitude had only AT002 wrong, 3 of 4, so 75%.
        c.pause().stop().restart().resume();
        idle();
        assertEquals("Flagged questions 1 ", text(row(main, 0)));
        assertEquals("Alertness (4) 50% ", text(row(main, 1)));
        assertEquals("Attitude (4) 75% ", text(row(main, 2)));
    }

    @Test
    public void resultsAtTheEndMoveOnByThemselvesAndExitSaves() {
        // One click on the switch in the settings screen selects the mode this test checks, in
        // which pages are not marked on screen and the pager moves on by itself.
        click(Robolectric.buildActivity(PracticeSettingsActivity.class).setup().get(), R.id.show_results_instantly_switch);
        MainActivity main = launch().get();
        tap(main, 1);
        QuestionsActivity test = next(main);
        int right = 0;
        // Only three of the four pages are answered, so one question has no mark when the test is
        // exited.
        for (int i = 1; i <= 3; i++) {
            QuestionFragment page = page(test);
            if (question(page).getAcceptedId().equals("AL003")) {
                // A third pick on a two-answer question is refused and the page waits.
                ViewGroup answers = page.getView().findViewById(R.id.answers_container);
                // Choices are clicked at even indices 0, 2 and 4 of the container; the third pick
                // raises a dialog and the page number stays the same.
                for (int a = 0; a < 3; a++) answers.getChildAt(2 * a).performClick();
                idle();
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                assertEquals("Question " + i + " of 4", number(test));
                // Clicking the second choice twice leaves a pick that the page accepts as right,
                // and the pager moves on, as the check after the branch expects.
                answers.getChildAt(2).performClick();
                answers.getChildAt(2).performClick();
                idle();
                right++;
            } else {
                // Only the first page is answered right; if AL003 lands on the first page, that
                // page also counts as right.
                answer(page, i == 1);
                right += i == 1 ? 1 : 0;
            }
            // In this mode the explanation stays hidden and the next page opens without a next
            // click.
            assertEquals(View.GONE, page.getView().findViewById(R.id.dvsa_explanation_cardview).getVisibility());
            assertEquals("Question " + (i + 1) + " of 4", number(test));
        }
        // Exit asks for confirmation: negative keeps the test running, while positive ends it and
        // still saves it.
        click(test, R.id.exit_button);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(test.isFinishing());
        click(test, R.id.exit_button);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());
        assertEquals(1, db().queryTests(null, null).size());
        int[] marks = new int[3];
        // Marks -1, 0 and 1 are shifted into indices 0, 1 and 2. The unanswered page keeps 0, so
        // marks[1] is 1. If AL003 is on page 2, right is 2 and marks is {1, 1, 2}.
        for (Question q : db().queryQuestions("_id<=4", null, null, null)) marks[q.getPosition() + 1]++;
        assertEquals(3 - right, marks[0]);
        assertEquals(1, marks[1]);
        assertEquals(right, marks[2]);
    }

    @Test
    public void resultsScoreFilterOpenTheReviewAndPrint() throws Exception {
        // Recording an earlier attempt for AL002 makes it the only question not seen for the first
        // time, so the first-time filter shows 7 of 8.
        db().setAttemptsByAccepted("AL002", 1);
        MainActivity main = launch().get();
        tap(main, 1, 2);
        QuestionsActivity test = next(main);
        click(test, R.id.flag_button);
        // Only AT002 is answered wrong, so 7 of 8 gives 87.5, shown rounded as 88% with a pass.
        ResultsActivity results = finish(test, Set.of("AT002"));
        assertEquals("88% PASSED You have answered 7 of 8 questions correctly ", text(item(results, 0)));
        // Correct, wrong, flagged, and seen for the first time (AL002 was answered before).
        int[] filters = {R.id.correct_radiobutton, R.id.wrong_radiobutton, R.id.flagged_radiobutton, R.id.first_time_radiobutton};
        // Expected question rows for each filter: 7 correct, 1 wrong (AT002), 1 flagged (the first
        // page) and 7 first-time.
        int[] counts = {7, 1, 1, 7};
        for (int i = 0; i < filters.length; i++) {
            click(results, filters[i]);
            assertEquals(counts[i], questions(results));
        }
        // The cross clears the filter and brings back all 8 question rows.
        click(results, R.id.cross_imageview);
        assertEquals(8, questions(results));
        click(results, R.id.wrong_radiobutton);
        assertTrue(text(item(results, 1)).startsWith("When may you use your horn"));
        // Opening the only wrong question starts the review at index 0 of a one-question list, so
        // the review follows the filtered rows rather than all 8.
        item(results, 1).performClick();
        Intent review = shadowOf(results).getNextStartedActivity();
        assertEquals(0, review.getIntExtra("view_pager_start_position", -1));
        assertEquals("Question 1 of 1", number(Robolectric.buildActivity(QuestionsReviewActivity.class, review).setup().get()));

        // The PDF button's print request goes through the Printer shadow, which records the job
        // name and adapter.
        click(results, R.id.pdf_button);
        assertEquals("Theory Test Results", Printer.job);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Calling onLayout directly, with A4 at 300 dpi and no margins, imitates the print
        // framework; the callback stores the document info it receives.
        Printer.adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                        info[0] = documentInfo;
                    }
                }, new Bundle());
        // Polls up to 100 times at 50 ms, five seconds in all, in case the adapter reports layout
        // off the calling thread.
        for (int i = 0; i < 100 && info[0] == null; i++) Thread.sleep(50);
        assertEquals("TheoryTestResults.pdf", info[0].getName());
        // The results document must span at least two pages.
        assertTrue(info[0].getPageCount() >= 2);
    }

    @Test
    public void reviewPagesThroughAnsweredQuestionsWithMarksExplanationAndFlags() {
        MainActivity main = launch().get();
        tap(main, 1, 2);
        // Three wrong answers leave 5 of 8, which is 62.5 rounded to 63%, and no pass is shown as
        // it was in the 88% case.
        ResultsActivity results = finish(next(main), WRONG);
        assertEquals("63% You have answered 5 of 8 questions correctly ", text(item(results, 0)));
        // Clicking list position 3 opens the review at its second question, as the check after
        // recreation shows.
        item(results, 3).performClick();
        ActivityController<QuestionsReviewActivity> rc = Robolectric.buildActivity(QuestionsReviewActivity.class,
                shadowOf(results).getNextStartedActivity()).setup();
        idle();
        // rotated: the restored pages still answer the flag and explanation buttons
        rc.recreate();
        idle();
        QuestionsReviewActivity review = rc.get();
        assertEquals("Question 2 of 8", number(review));
        for (int i = 2; i <= 8; i++) {
            Fragment page = null;
            // The last fragment whose menu is visible is taken as the current page; it is looked
            // up again after each next click.
            for (Fragment f : review.getSupportFragmentManager().getFragments()) if (f.isMenuVisible()) page = f;
            Question q = question(page);
            // Each page shows WRONG or CORRECT according to the answers given in finish, and shows
            // the question's explanation text.
            assertEquals(WRONG.contains(q.getAcceptedId()) ? "WRONG " : "CORRECT ", text(page.getView().findViewById(R.id.question_mark_textview)));
            assertEquals(q.getExplanation() + " ", text(page.getView().findViewById(R.id.question_dvsa_explanation_textview)));
            // Only question 2 tests the buttons: the flag is saved to the database at once, the
            // question mark button gives the explanation card a ColorDrawable background, and the
            // answers container holds a LinearLayout followed by a view that is not a ViewGroup.
            if (i == 2) {
                click(review, R.id.flag_button);
                assertTrue(db().queryQuestions("_id=" + q.getId(), null, null, null).get(0).isLabelVisible());
                click(review, R.id.question_mark_button);
                assertTrue(page.getView().findViewById(R.id.dvsa_explanation_cardview).getBackground() instanceof ColorDrawable);
                ViewGroup answers = page.getView().findViewById(R.id.answers_container);
                assertTrue(answers.getChildAt(0) instanceof LinearLayout && !(answers.getChildAt(1) instanceof ViewGroup));
            }
            click(review, R.id.next_question_button);
        }
        // A next click on the last page stays on question 8 and shows a toast.
        assertEquals("Question 8 of 8", number(review));
        assertEquals("No more questions", ShadowToast.getTextOfLatestToast());
    }
}
