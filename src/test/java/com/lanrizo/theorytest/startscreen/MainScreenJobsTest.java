package com.lanrizo.theorytest.startscreen;

import static com.lanrizo.theorytest.startscreen.StartJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.moto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import app.hazard.VisitHptAppFragment;
import elmefen.ElmeFenFragment;
import i2.CaseStudiesFragment;
import r2.MockTestFragment;
import s2.PersonalTrainerFragment;
import settings.OverallSettingsFragment;
import w2.OtherPlatformsFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenJobsTest {

    static ActivityController<MainActivity> launchMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void pick(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndBackReturnsThroughThem() {
        ActivityController<MainActivity> c = launchMain(MainActivity.createTutorialIntent(RuntimeEnvironment.getApplication(), false));
        MainActivity main = c.get();
        int[] items = {R.id.personal_trainer_item, R.id.mock_test_item, R.id.case_studies_item, R.id.hpt_item,
                R.id.other_platforms_item, R.id.settings_item};
        Class<?>[] screens = {PersonalTrainerFragment.class, MockTestFragment.class, CaseStudiesFragment.class,
                VisitHptAppFragment.class, OtherPlatformsFragment.class, OverallSettingsFragment.class};
        assertTrue(shown(main) instanceof ElmeFenFragment);
        for (int i = 0; i < items.length; i++) {
            pick(main, items[i]);
            assertTrue(screens[i].getSimpleName() + " " + shown(main), screens[i].isInstance(shown(main)));
            NavigationView nav = main.findViewById(R.id.navigation_view);
            assertEquals(items[i], nav.getCheckedItem().getItemId());
        }
        for (int i = items.length - 2; i >= 0; i--) {
            main.onBackPressed();
            idle();
            assertTrue(screens[i].getSimpleName() + " " + shown(main), screens[i].isInstance(shown(main)));
        }
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof ElmeFenFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }
}
