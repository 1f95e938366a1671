/*
 * Tests the practice screen: the topic list rows, Next and the quick test through the test options
 * step, and the practice settings that decide which questions a test gets. Helpers chain together:
 * Next starts TestOptionsActivity for a result, start() runs that step, which finishes during
 * create and launches QuestionsActivity. The page, question, answer and titles helpers then drive
 * that activity. attempts() and db() seed question state before the screens are built. Every click
 * helper ends with idle(), which PAUSED looper mode needs.
 */
package com.lanrizo.theorytest.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.database.TestDatabase;
import b3.UnlockBottomSheet;
import billing.BillingPreferences;
import review.Answer;
import review.Question;

/** The practice topic list, Next / Quick test through the test options, practice settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PracticeJobsTest {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static TestDatabase db() {
        return new TestDatabase(RuntimeEnvironment.getApplication(), true);
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createTutorialIntent(RuntimeEnvironment.getApplication(), false)).setup();
        idle();
        return c;
    }

    static RecyclerView topics(MainActivity main) {
        return main.findViewById(R.id.groups_recyclerview);
    }

    public static View row(MainActivity main, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list scrolls first and idles.
        topics(main).scrollToPosition(position);
        idle();
        return topics(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visible texts of a view, each followed by a space. */
    public static String text(View view) {
        // Hidden views and everything under them add nothing. A row with "Alertness (4)" and
        // "100%" visible gives "Alertness (4) 100% ".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder s = new StringBuilder();
        // Views that are neither text nor a group end the loop at once and add "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    static List<Long> selected(MainActivity main) {
        return ((PracticeAdapter) topics(main).getAdapter()).getSelectedIds();
    }

    public static void tap(MainActivity main, int... positions) {
        for (int p : positions) row(main, p).performClick();
        idle();
    }

    /** Next on the practice screen: the test options step it starts for a result. */
    static Intent options(MainActivity main) {
        click(main, R.id.next_framelayout);
        // The result-request intent is returned so that a test can later feed a result back for it
        // with receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    public static QuestionsActivity next(MainActivity main) {
        return start(options(main));
    }

    static QuestionsActivity start(Intent options) {
        // Only create() runs; the step must finish right away and leave the launched test intent
        // on its shadow.
        TestOptionsActivity step = Robolectric.buildActivity(TestOptionsActivity.class, options).create().get();
        assertTrue(step.isFinishing());
        QuestionsActivity test = Robolectric.buildActivity(QuestionsActivity.class, shadowOf(step).getNextStartedActivity()).setup().get();
        idle();
        return test;
    }

    public static QuestionFragment page(QuestionsActivity test) {
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            // The current pager page is the only question fragment marked menu-visible.
            if (f instanceof QuestionFragment && f.isMenuVisible()) return (QuestionFragment) f;
        }
        throw new AssertionError("no page");
    }

    public static Question question(Fragment page) {
        return page.getArguments().getParcelable("question_arg");
    }

    /** Picks as many answers as the question has correct ones: all correct, or one wrong among them. */
    public static void answer(QuestionFragment page, boolean right) {
        List<Answer> answers = question(page).getAnswers();
        List<Integer> picks = new ArrayList<>();
        // Collects the indices of the correct answers; at least one is needed for the set(0, …)
        // below.
        for (int i = 0; i < answers.size(); i++) if (answers.get(i).isCorrect()) picks.add(i);
        // For a wrong pick the first correct index is replaced by the first incorrect one: answers
        // [right, wrong, right] give [0, 2] or [1, 2].
        for (int i = 0; !right && i < answers.size(); i++) if (!answers.get(i).isCorrect()) { picks.set(0, i); break; }
        ViewGroup box = page.getView().findViewById(R.id.answers_container);
        // The i-th answer's view is child 2 × i of the container.
        for (int i : picks) box.getChildAt(2 * i).performClick();
        idle();
    }

    public static String number(Activity test) {
        return ((TextView) test.findViewById(R.id.question_number_textview)).getText().toString();
    }

    public static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static List<String> titles(QuestionsActivity test) {
        List<String> titles = new ArrayList<>();
        // "Question 1 of 8" becomes "8" by dropping everything up to " of ".
        int total = Integer.parseInt(number(test).replaceAll(".* of ", ""));
        for (int i = 0; i < total; i++) {
            // The id is recorded before Next moves on, so every question is read once.
            titles.add(question(page(test)).getAcceptedId());
            click(test, R.id.next_question_button);
        }
        return titles;
    }

    static void attempts(int value, String... acceptedIds) {
        for (String id : acceptedIds) db().setAttemptsByAccepted(id, value);
    }

    @Test
    public void topicListShowsProgressFlaggedRowLockedTopicsAndKeepsSelectionOnRotation() {
        // All four Alertness questions and three Attitude ones are at 1, giving 100% and 75% on
        // their rows.
        attempts(1, "AL001", "AL002", "AL003", "AL004", "AT001", "AT002", "AT003");
        db().flagQuestion(1, true, true);
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        assertEquals("Flagged questions 1 ", text(row(main, 0)));
        assertEquals("Alertness (4) 100% ", text(row(main, 1)));
        assertEquals("Attitude (4) 75% ", text(row(main, 2)));
        assertEquals("Safety and your motorcycle (4) ", text(row(main, 3)));
        // Selects the flagged row and Attitude; both ids, -1 and 1, must survive recreate().
        tap(main, 0, 2);
        c.recreate();
        idle();
        main = c.get();
        assertEquals(List.of(-1L, 1L), selected(main));
        // Row 4 is a locked topic: tapping it opens the unlock sheet and leaves the selection
        // unchanged.
        tap(main, 4);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container") instanceof UnlockBottomSheet);
        assertEquals(List.of(-1L, 1L), selected(main));
        // One flagged question plus the four Attitude ones gives 5.
        assertEquals("Question 1 of 5", number(next(main)));
    }

    @Test
    public void nextStartsTheChosenTopicsAndQuickTestTheUnlockedOnes() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        // With no flagged questions the flagged row selects nothing, so Next shows a dialog
        // instead of starting anything; its positive button starts an 8-question quick test.
        tap(main, 0);
        assertTrue(selected(main).isEmpty());
        click(main, R.id.next_framelayout);
        assertNull(shadowOf(main).getNextStartedActivity());
        button(AlertDialog.BUTTON_POSITIVE);
        QuestionsActivity quick = Robolectric.buildActivity(QuestionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Question 1 of 8", number(quick));
        tap(main, 2);
        // Every question of the Attitude test has an accepted id that starts with AT.
        for (String title : titles(next(main))) assertTrue(title, title.startsWith("AT"));

        // back from a test with a flag added: the flagged row now answers
        db().flagQuestion(1, true, true);
        c.pause().stop().restart().start().resume();
        idle();
        tap(main, 0);
        assertEquals(List.of(-1L), selected(main));
    }

    @Test
    public void noQuestionsForTheSettingsLeadsToPracticeSettings() {
        // All four Alertness questions at 2 are left out by the default ignore setting, so the
        // test finishes at once with code 108.
        attempts(2, "AL001", "AL002", "AL003", "AL004");
        MainActivity main = launch().get();
        tap(main, 1);
        Intent options = options(main);
        QuestionsActivity test = start(options);
        assertTrue(test.isFinishing());
        assertEquals(108, shadowOf(test).getResultCode());
        // Handing that code back to the main screen brings up a dialog whose positive button opens
        // practice settings.
        shadowOf(main).receiveResult(options, 108, null);
        idle();
        button(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PracticeSettingsActivity.class.getName(), intent.getComponent().getClassName());
        PracticeSettingsActivity settings = Robolectric.buildActivity(PracticeSettingsActivity.class, intent).setup().get();
        assertEquals("Practice settings", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        TextView ignore = settings.findViewById(R.id.ignore_questions_textview);
        assertEquals("2 times or more in a row", ignore.getText().toString());
        click(settings, R.id.ignore_questions_textview);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("what_questions_to_include_fragment");
        dialog.getDialog().findViewById(R.id.dont_ignore_any_radiobutton).performClick();
        idle();
        assertEquals("Don't ignore any questions", ignore.getText().toString());
        // After choosing not to ignore any question, the four Alertness questions come back.
        assertEquals("Question 1 of 4", number(next(main)));
    }

    @Test
    public void settingsChooseWhichQuestionsAndHowMany() {
        new BillingPreferences(RuntimeEnvironment.getApplication()).setBillingEnabled(true);
        // Two questions at -1, six at 1 and one at 3; the other seven of the sixteen in topics 0
        // to 3 are unattempted.
        attempts(-1, "AL001", "AT001");
        attempts(1, "AL002", "SM001", "SM002", "RW001", "RW002");
        attempts(3, "AL003");
        PracticeSettingsActivity settings = Robolectric.buildActivity(PracticeSettingsActivity.class).setup().get();
        Intent options = TestOptionsActivity.createIntent(settings, new long[] {0, 1, 2, 3}, false);
        click(settings, R.id.wrong_radiobutton);
        // The ignore choice is hidden in wrong-only mode, and only the two questions at -1 come
        // up.
        assertEquals(View.GONE, settings.findViewById(R.id.ignore_questions_textview).getVisibility());
        List<String> wrong = titles(start(options));
        assertEquals(2, wrong.size());
        assertTrue(wrong.containsAll(List.of("AL001", "AT001")));
        click(settings, R.id.unattempted_radiobutton);
        // Sixteen questions minus the nine with attempts leaves 7 unattempted, but the count shown
        // is 8.
        assertEquals("Question 1 of 8", number(start(options)));
        click(settings, R.id.include_all_radiobutton);
        click(settings, R.id.ten_radiobutton);
        // 3 correct in a row is left out at the default "2 times or more"; the least known come first.
        List<String> ten = titles(start(options));
        assertEquals(10, ten.size());
        assertTrue(ten.containsAll(List.of("AL001", "AT001", "AL004", "RW004")));
        for (String known : List.of("AL003", "AL002", "SM001", "SM002", "RW001", "RW002")) assertFalse(ten.contains(known));
        click(settings, R.id.all_radiobutton);
        // Sets the ignore option to -1 through the callback directly; together with the
        // all-questions size this gives all sixteen.
        settings.onIgnoreOptionSelected(-1);
        assertEquals("Question 1 of 16", number(start(options)));
    }
}
