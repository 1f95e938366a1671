/*
 * Covers the first-run onboarding flow and its handoff to MainActivity under Robolectric with a
 * paused main looper. idle runs the main looper's pending work and is shared with
 * MainScreenJobsTest, while clickOnPage clicks a view inside whichever onboarding page fragment is
 * attached. One test walks every page and then checks that a second run skips onboarding; the
 * other closes onboarding early and checks tutorial mode.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;
import com.lanrizo.theorytest.startscreen.onboarding.SyncDataFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TestDateFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TutorialFragment;
import com.lanrizo.theorytest.startscreen.onboarding.WelcomeFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import elmefen.PracticeFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartJobsTest {

    static void idle() {
        // With LooperMode PAUSED, posted work runs only when the looper is idled, so every action
        // is followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickOnPage(FragmentActivity activity, Class<? extends Fragment> page, int viewId) {
        // Clicks inside the first attached fragment of the given type and idles; if no such page
        // is attached it throws, so a flow that skipped a page fails here.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                f.requireView().findViewById(viewId).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("page not shown: " + page.getSimpleName());
    }

    @Test
    public void firstRunWalksTheOnboardingPagesToMainThenLaterRunsGoStraightThere() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        clickOnPage(onboarding, WelcomeFragment.class, R.id.next_textview);
        clickOnPage(onboarding, TestDateFragment.class, R.id.choose_date_textview);
        // Choosing a date opens a DatePickerDialog; the test then takes the set-later option
        // instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        clickOnPage(onboarding, TestDateFragment.class, R.id.set_date_later_textview);
        clickOnPage(onboarding, SyncDataFragment.class, R.id.turn_sync_on_textview);
        // Turning sync on starts an activity for result with request code 3004, and the later
        // option then moves on.
        assertEquals(3004, shadowOf(onboarding).getNextStartedActivityForResult().requestCode);
        clickOnPage(onboarding, SyncDataFragment.class, R.id.set_up_sync_later_textview);
        clickOnPage(onboarding, TutorialFragment.class, R.id.skip_tutorial_textview);
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Skipping the tutorial starts main with tutorial_mode false and finishes onboarding.
        assertFalse(next.getBooleanExtra("tutorial_mode", true));
        assertTrue(onboarding.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PracticeFragment);

        // Onboarding was completed above, so a second launch forwards straight to main and
        // finishes.
        OnboardingActivity later = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        Intent direct = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), direct.getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void closingOnboardingStartsMainInTutorialMode() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        onboarding.findViewById(R.id.close_imageview).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        // The close button starts main with tutorial_mode true.
        assertTrue(next.getBooleanExtra("tutorial_mode", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling for one second runs delayed work so the tutorial has started before the checks,
        // and the view that blocks clicks during it must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((PracticeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).isTutorialActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial).getVisibility());
    }
}
