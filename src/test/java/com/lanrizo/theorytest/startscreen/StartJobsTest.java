package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;
import com.lanrizo.theorytest.startscreen.onboarding.SyncDataFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TestDateFragment;
import com.lanrizo.theorytest.startscreen.onboarding.TutorialFragment;
import com.lanrizo.theorytest.startscreen.onboarding.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import elmefen.ElmeFenFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartJobsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickOnPage(FragmentActivity activity, Class<? extends Fragment> page, int viewId) {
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
        clickOnPage(onboarding, TestDateFragment.class, R.id.set_date_later_textview);
        clickOnPage(onboarding, SyncDataFragment.class, R.id.set_up_sync_later_textview);
        clickOnPage(onboarding, TutorialFragment.class, R.id.skip_tutorial_textview);
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("tutorial_mode", true));
        assertTrue(onboarding.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ElmeFenFragment);

        OnboardingActivity later = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        Intent direct = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), direct.getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
