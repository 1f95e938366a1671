/*
 * Drives the app's tutorials end to end under Robolectric by tapping the FancyShowCaseView
 * overlays the way a user would. The main looper is paused, so nothing posted or delayed runs
 * until idle advances the clock, and each tap is followed by an idle long enough for the overlay
 * to close and the next step to show. showcase finds the topmost overlay, touch sends a tap at a
 * view's centre, and step checks the overlay's title before tapping it. The three tests cover the
 * watched tutorial from onboarding to the menu tour, skipping a tutorial started from Settings,
 * and Back pressed while a step is pending.
 */
package elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseView;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.practice.TestOptionsActivity;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;
import com.lanrizo.theorytest.startscreen.onboarding.SyncDataFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TestDateFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TutorialFragment;
import com.lanrizo.theorytest.startscreen.onboarding.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.database.TestDatabase;

/** The practice tutorial (part 1 through a first test, part 2 the menu tour) and Skip. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class TutorialJobsTest {
    /**
     * Advances the paused main looper's clock by ms and runs each task that falls due in that
     * span; without it the overlays' delayed shows and dismissals never happen.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Walks the decor view's children from last to first, so the overlay added most recently is
     * returned; null means no overlay is on screen, which the tests use to tell that a tutorial
     * has ended.
     */
    static FancyShowCaseView showcase(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--)
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) decor.getChildAt(i);
        return null;
    }

    /**
     * Sends a down and an up event to receiver at the centre of target's on-screen rectangle, so a
     * covering overlay gets the tap where the step points; for a target at (100, 200) sized 80 by
     * 40, the tap lands at (140, 220).
     */
    static void touch(View receiver, View target) {
        int[] l = new int[2];
        target.getLocationOnScreen(l);
        float x = l[0] + target.getWidth() / 2f, y = l[1] + target.getHeight() / 2f;
        // Both events share the down time t and the up is stamped 50 ms later, so the pair is one
        // short tap.
        long t = SystemClock.uptimeMillis();
        receiver.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        receiver.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Checks the showing step by its text, then taps the overlay where the step points. */
    static void step(Activity a, String text, View target) {
        // An overlay must be showing: with none, s is null and the next line throws.
        FancyShowCaseView s = showcase(a);
        String shown = ((TextView) s.findViewById(R.id.fscv_title)).getText().toString();
        // The shown title is the failure message, and only its opening words are compared, so a
        // step is named by the start of its text.
        assertTrue(shown, shown.startsWith(text));
        touch(s, target);
        // Two seconds covers the overlay's close and the delayed show of the next step.
        idle(2000);
    }

    /**
     * Clicks the view with this id in every attached fragment of the given class; if none matches,
     * nothing is clicked and the failure only surfaces in a later step.
     */
    static void click(FragmentActivity a, Class<? extends Fragment> page, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) f.requireView().findViewById(id).performClick();
        // Half a second lets the page change that the click triggers settle.
        idle(500);
    }

    @Test
    public void watchTutorialGuidesAFirstTestThenToursMenuProgressAndDrawer() {
        // The onboarding pages are passed in order, choosing later for the test date and for sync,
        // and finally Watch tutorial, which starts MainActivity.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle(500);
        click(onboarding, WelcomeFragment.class, R.id.next_textview);
        click(onboarding, TestDateFragment.class, R.id.set_date_later_textview);
        click(onboarding, SyncDataFragment.class, R.id.set_up_sync_later_textview);
        click(onboarding, TutorialFragment.class, R.id.watch_tutorial_textview);
        // The controller is kept so the main screen can be paused while the questions run and
        // brought back for the menu tour.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, shadowOf(onboarding).getNextStartedActivity()).setup();
        MainActivity main = mc.get();
        idle(2000);
        View blocker = main.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        Toolbar toolbar = main.getToolbar();
        RecyclerView topics = main.findViewById(R.id.groups_recyclerview);
        View next = main.findViewById(R.id.next_framelayout);
        // While a tutorial runs the blocker is visible, so taps away from the overlay's target do
        // nothing.
        assertEquals(View.VISIBLE, blocker.getVisibility());
        step(main, "Welcome!", toolbar);
        step(main, "In Practice mode", toolbar);
        // The topic step is tapped on the second topic row without checking its text.
        FancyShowCaseView topicStep = showcase(main);
        touch(topicStep, topics.getChildAt(1));
        idle(1200);
        // between the steps no showcase covers Next: the blocker takes the stray tap
        assertNull(showcase(main));
        // A tap on Next through the decor view in this gap must not start the next screen.
        touch(main.getWindow().getDecorView(), next);
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(1000);
        step(main, "Now tap the Next button", next);
        // Tapping the Next step starts the test options with tutorial_mode true; the default false
        // makes a missing extra fail, and the blocker is hidden once the practice part hands over.
        Intent options = shadowOf(main).getNextStartedActivity();
        assertTrue(options.getBooleanExtra("tutorial_mode", false));
        assertEquals(View.GONE, blocker.getVisibility());
        // Pause and stop mirror the main screen being covered by the later screens; it is
        // restarted once the results close.
        mc.pause().stop();

        // Only create is run on TestOptionsActivity: in tutorial mode that alone starts
        // QuestionsActivity, whose intent is taken from it.
        QuestionsActivity qa = Robolectric.buildActivity(QuestionsActivity.class,
                shadowOf(Robolectric.buildActivity(TestOptionsActivity.class, options).create().get()).getNextStartedActivity()).setup().get();
        idle(2000);
        // The page on screen is the QuestionFragment with a visible menu; if none is found, page
        // stays null and the first step throws.
        QuestionFragment page = null;
        for (Fragment f : qa.getSupportFragmentManager().getFragments())
            if (f instanceof QuestionFragment && f.isMenuVisible()) page = (QuestionFragment) f;
        step(qa, "We'll answer this question", page.getView().findViewById(R.id.question_cardview));
        step(qa, "Tap this answer", page.findCorrectAnswerView());
        step(qa, "Well done! Tap this button to flag", qa.findViewById(R.id.flag_button));
        step(qa, "If we wanted to read the DVSA explanation", qa.findViewById(R.id.question_mark_button));
        step(qa, "For now let's move on", qa.findViewById(R.id.next_question_button));
        // The move-on step advances the counter to question 2.
        assertTrue(((TextView) qa.findViewById(R.id.question_number_textview)).getText().toString().contains("2"));
        step(qa, "Practice test is great", qa.findViewById(R.id.top_panel));
        // The flag step left exactly one flagged question in the database.
        assertEquals(1, new TestDatabase(qa, true).countFlagged());
        // The last step on the questions screen closes it, having started the results screen taken
        // next.
        assertTrue(qa.isFinishing());

        ResultsActivity ra = Robolectric.buildActivity(ResultsActivity.class, shadowOf(qa).getNextStartedActivity()).setup().get();
        idle(2000);
        RecyclerView rows = ra.findViewById(R.id.filtered_questions_recyclerview);
        step(ra, "In Practice test only attempted", rows.getChildAt(0));
        step(ra, "Tap the question to review it", rows.getChildAt(1));
        ShadowActivity.IntentForResult review = shadowOf(ra).getNextStartedActivityForResult();
        // The review is started for a result with request code 5018, and the same intent is
        // answered back to the results screen below.
        assertEquals(5018, review.requestCode);
        ActivityController<QuestionsReviewActivity> qc = Robolectric.buildActivity(QuestionsReviewActivity.class, review.intent).setup();
        idle(2000);
        // turned before the step is taken: the review shows it again
        qc.recreate();
        idle(2000);
        QuestionsReviewActivity qra = qc.get();
        step(qra, "It's easy to review your answers", qra.findViewById(R.id.top_panel));
        assertTrue(qra.isFinishing());
        // Hands the review's result code back to the results screen as a returning activity would,
        // which lets its tour go on.
        shadowOf(ra).receiveResult(review.intent, shadowOf(qra).getResultCode(), null);
        idle(2000);
        step(ra, "These filters let you control", ra.findViewById(R.id.bottom_panel));
        step(ra, "We are almost done", ra.findViewById(R.id.exit_button));
        assertTrue(ra.isFinishing());

        // Restarting the main screen after the results close brings up the menu tour, with the
        // blocker shown again.
        mc.restart().start().resume();
        idle(2000);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        step(main, "Questions you flag", toolbar);
        step(main, "The diagram reaches 100%", toolbar);
        step(main, "Search lets you find", toolbar);
        // The loop keeps the last ImageButton child of the toolbar, used as the drawer's menu
        // button.
        View navButton = null;
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) navButton = toolbar.getChildAt(i);
        step(main, "Tap this button to open a menu", navButton);
        step(main, "Personal Trainer", toolbar);
        step(main, "Mock Test", toolbar);
        step(main, "Highway Code", toolbar);
        step(main, "That's it!", toolbar);
        // After the last step no overlay remains, the blocker is hidden and the practice fragment
        // reports no tutorial running.
        assertNull(showcase(main));
        assertEquals(View.GONE, blocker.getVisibility());
        assertFalse(((PracticeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).isTutorialActive());
    }

    @Test
    public void settingsTutorialEndsAtSkipAndTheScreenWorksAsUsual() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings_item, 0);
        idle(500);
        // Settings' tutorial row finishes this main screen and starts a new one in tutorial mode.
        main.findViewById(R.id.tutorial_linearlayout).performClick();
        assertTrue(main.isFinishing());
        MainActivity tutorial = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(2000);
        View blocker = tutorial.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        // Skip on the first overlay ends the whole tutorial, leaving no overlay and hiding the
        // blocker.
        showcase(tutorial).findViewById(R.id.fscv_skip_button).performClick();
        idle(2000);
        assertNull(showcase(tutorial));
        assertEquals(View.GONE, blocker.getVisibility());
        // With the tutorial gone, a topic and Next start the options for a result; the default
        // true makes a missing tutorial_mode extra fail, so the check needs an explicit false.
        RecyclerView topics = tutorial.findViewById(R.id.groups_recyclerview);
        topics.getChildAt(1).performClick();
        tutorial.findViewById(R.id.next_framelayout).performClick();
        assertFalse(shadowOf(tutorial).getNextStartedActivityForResult().intent.getBooleanExtra("tutorial_mode", true));
        // Back now closes the screen as usual.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void backDuringATutorialStepsDelayEndsTheTutorialWithoutACrash() {
        // createTutorialIntent builds the tutorial intent directly, without onboarding.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createTutorialIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
        idle(2000);
        step(main, "Welcome!", main.getToolbar());
        step(main, "In Practice mode", main.getToolbar());
        touch(showcase(main), ((RecyclerView) main.findViewById(R.id.groups_recyclerview)).getChildAt(1));
        // Back comes right after the topic tap, while the next step is still pending; the tutorial
        // ends, no overlay appears later and the screen stays open.
        main.onBackPressed();
        idle(2000);
        assertNull(showcase(main));
        assertFalse(main.isFinishing());

        // the menu tour: back just after the tap on the menu button
        main.getSharedPreferences("app_settings", 0).edit().putString("tutorial_mode", "practice_tutorial_second_part").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        Toolbar toolbar = main.getToolbar();
        step(main, "Questions you flag", toolbar);
        step(main, "The diagram reaches 100%", toolbar);
        step(main, "Search lets you find", toolbar);
        // The menu button is tapped through the current overlay, and Back follows before the next
        // step's delayed show runs.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) touch(showcase(main), toolbar.getChildAt(i));
        main.onBackPressed();
        idle(2000);
        assertNull(showcase(main));
    }
}
