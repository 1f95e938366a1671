/*
 * Exercises the main screen and its navigation drawer under Robolectric with a paused main looper,
 * calling StartJobsTest.idle after each action. The static helpers launch MainActivity from an
 * intent, return the fragment in the container and pick drawer items through the menu, and other
 * tests in the package can reuse them. Tests cover drawer navigation and the back stack, theme and
 * night-mode changes that recreate the activity, the reminder alarm with its did-you-pass dialog,
 * the store link, the unlock item and switching question banks. Several tests read or seed the
 * app_settings preferences that decide the reminder and question-bank behaviour.
 */
package com.lanrizo.theorytest.startscreen;

import static com.lanrizo.theorytest.startscreen.StartJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.NotificationPublisher;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.practice.PracticeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.hazard.VisitHptAppFragment;
import b3.SocialRewards;
import elmefen.PracticeFragment;
import items.Category;
import i2.CaseStudiesFragment;
import r2.MockTestFragment;
import s2.PersonalTrainerFragment;
import settings.OverallSettingsFragment;
import w2.OtherPlatformsFragment;
import y2.DidYouPassYourTestDialogFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenJobsTest {

    /**
     * Robolectric's application, used for system services, the package manager and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> launchMain(Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs work
        // posted to the paused main looper, such as fragment transactions.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ActivityController<MainActivity> launchMain() {
        // The default launch passes false to createTutorialIntent.
        return launchMain(MainActivity.createTutorialIntent(app, false));
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static NavigationView drawer(MainActivity main) {
        return main.findViewById(R.id.navigation_view);
    }

    static void pick(MainActivity main, int itemId) {
        // performIdentifierAction returns false when no item handles the id, so an item that is
        // missing or not handled fails here.
        assertTrue(drawer(main).getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    private SharedPreferences prefs() {
        // The preferences file the tests check or seed for the reminder, rating and question-bank
        // flags.
        return app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndBackReturnsThroughThem() {
        MainActivity main = launchMain().get();
        // Items and screens are paired by index. Practice comes last, so the forward walk ends on
        // the screen the app starts on.
        int[] items = {R.id.personal_trainer_item, R.id.mock_test_item, R.id.case_studies_item, R.id.hpt_item,
                R.id.other_platforms_item, R.id.settings_item, R.id.practice_item};
        Class<?>[] screens = {PersonalTrainerFragment.class, MockTestFragment.class, CaseStudiesFragment.class,
                VisitHptAppFragment.class, OtherPlatformsFragment.class, OverallSettingsFragment.class, PracticeFragment.class};
        assertTrue(shown(main) instanceof PracticeFragment);
        for (int i = 0; i < items.length; i++) {
            pick(main, items[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
            assertEquals(items[i], drawer(main).getCheckedItem().getItemId());
        }
        // Back from practice steps through the earlier items in reverse, from index 5 (settings)
        // down to 0 (personal trainer), and each pop restores both the screen and the checked
        // drawer item.
        for (int i = items.length - 2; i >= 0; i--) {
            main.onBackPressed();
            idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
            assertEquals(items[i], drawer(main).getCheckedItem().getItemId());
        }
        assertEquals("Personal Trainer", main.getToolbar().getTitle().toString());
        // One more back leaves personal trainer for the initial practice screen, and a further
        // back finishes the activity instead of popping.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof PracticeFragment);
        assertEquals("Practice", main.getToolbar().getTitle().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void themeCircleAndNightSwitchRecreateWithTheChosenTheme() {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        View circles = drawer(main).getMenu().findItem(R.id.choose_theme_item).getActionView();
        // Choosing a colour recreates the activity, so controller.get returns a new instance with
        // the theme applied.
        circles.findViewById(R.id.pink_circle_framelayout).performClick();
        idle();
        MainActivity pink = controller.get();
        assertNotSame(main, pink);
        assertEquals(4, AppHelper.getSelectedTheme(pink));
        assertEquals(ContextCompat.getColor(pink, R.color.pinkThemePrimary), AppHelper.getThemeAttrColor(pink, R.attr.colorPrimary));
        // The dark mark inside the pink circle shows which colour is selected.
        View pinkMark = drawer(pink).getMenu().findItem(R.id.choose_theme_item).getActionView().findViewById(R.id.dark_circle_inside_pink_circle);
        assertEquals(View.VISIBLE, pinkMark.getVisibility());

        // Turning night mode on recreates the activity again. The checked drawer item's text must
        // keep a contrast of at least 4.5 against the drawer fill, the WCAG AA threshold for
        // normal text.
        pick(pink, R.id.night_mode_item);
        MainActivity dark = controller.get();
        assertNotSame(pink, dark);
        assertTrue(AppHelper.isNightModeOn(dark));
        assertEquals(ContextCompat.getColor(dark, R.color.darkThemePrimary), AppHelper.getThemeAttrColor(dark, R.attr.colorPrimary));
        assertTrue(((SwitchCompat) drawer(dark).getMenu().findItem(R.id.night_mode_item).getActionView()).isChecked());
        int checkedItem = drawer(dark).getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0);
        int drawerColor = ((MaterialShapeDrawable) drawer(dark).getBackground()).getFillColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(checkedItem, drawerColor) >= 4.5);

        // a colour chosen in night mode turns night mode off
        drawer(dark).getMenu().findItem(R.id.choose_theme_item).getActionView().findViewById(R.id.yellow_circle_framelayout).performClick();
        idle();
        MainActivity yellow = controller.get();
        assertFalse(AppHelper.isNightModeOn(yellow));
        // The colour pick also changed the stored theme and unchecked the night switch.
        assertEquals(2, AppHelper.getSelectedTheme(yellow));
        assertEquals(ContextCompat.getColor(yellow, R.color.yellowThemePrimary), AppHelper.getThemeAttrColor(yellow, R.attr.colorPrimary));
        assertFalse(((SwitchCompat) drawer(yellow).getMenu().findItem(R.id.night_mode_item).getActionView()).isChecked());
    }

    @Test
    public void leavingSchedulesTheReminderWhoseNotificationAsksDidYouPass() {
        ActivityController<MainActivity> controller = launchMain();
        // Stopping the main screen schedules the reminder as a broadcast to NotificationPublisher.
        controller.pause().stop();
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), fired.getComponent().getClassName());
        // Robolectric does not fire the alarm, so the receiver is called directly with the saved
        // intent and must post notification 11.
        new NotificationPublisher().onReceive(app, fired);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertNotNull(notification);

        // The notification's content intent launches main, which cancels the pending alarm and
        // shows the did-you-pass dialog.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = launchMain(tapped).get();
        assertNull(alarms.getNextScheduledAlarm());
        DialogFragment asked = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("did_you_pass_your_test_dialog_fragment");
        assertTrue(asked instanceof DidYouPassYourTestDialogFragment);
        assertTrue(asked.getDialog().isShowing());
        // Answering that the test was passed stores the flag that stops the reminder, so a later
        // main stopped with a plain intent schedules nothing.
        asked.getDialog().findViewById(R.id.test_passed_textview).performClick();
        idle();
        assertTrue(prefs().getBoolean("dont_show_one_week_no_use_notification", false));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        idle();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void reminderKeepsComingUnlessThePassOrARatingSaysOtherwise() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // An intent carrying the one_week_no_use_notification extra opens main with the
        // did-you-pass dialog, as the lookup below expects.
        Intent tapped = new Intent(app, MainActivity.class).putExtra("one_week_no_use_notification", true);
        ActivityController<MainActivity> controller = launchMain(tapped);
        DialogFragment asked = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("did_you_pass_your_test_dialog_fragment");
        // Answering not passed dismisses the dialog without setting the stop flag, so stopping
        // schedules the reminder again.
        asked.getDialog().findViewById(R.id.test_not_passed_textview).performClick();
        idle();
        assertFalse(asked.isAdded());
        controller.pause().stop();
        assertNotNull(alarms.getNextScheduledAlarm());

        // A launch without the extra shows no dialog and cancels the pending alarm.
        assertNull(launchMain().get().getSupportFragmentManager().findFragmentByTag("did_you_pass_your_test_dialog_fragment"));
        assertNull(alarms.getNextScheduledAlarm());
        // commit writes synchronously, so the next launch sees rate_done; with it set, stopping
        // schedules no alarm.
        prefs().edit().putBoolean("rate_done", true).commit();
        launchMain().pause().stop();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void highwayCodeDialogOpensTheStorePage() {
        // Registers an activity that handles ACTION_VIEW for market URIs, so the view intent
        // resolves in Robolectric's package manager.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        MainActivity main = launchMain().get();
        pick(main, R.id.highway_code_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts a view intent for the store page of the highway code package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("market://details?id=com.lanrizo.highwaycode"));
    }

    @Test
    public void unlockItemHidesOnceEveryTopicIsUnlocked() {
        MainActivity main = launchMain().get();
        assertTrue(drawer(main).getMenu().findItem(R.id.unlock_item).isVisible());
        pick(main, R.id.unlock_item);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container"));
        // After both grants, a freshly launched main hides the unlock item.
        SocialRewards.grantLikeFacebook(app, prefs(), false);
        SocialRewards.grantShareFacebook(app, prefs(), false);
        MainActivity again = launchMain().get();
        assertFalse(drawer(again).getMenu().findItem(R.id.unlock_item).isVisible());
    }

    static List<String> topics(MainActivity main) {
        // Reads the practice fragment's group list and keeps only Category items, skipping any
        // other item types the adapter holds.
        RecyclerView groups = shown(main).requireView().findViewById(R.id.groups_recyclerview);
        PracticeAdapter adapter = (PracticeAdapter) groups.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Category) {
                titles.add(((Category) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void questionBankChooserSwitchesTheTopicsThePracticeScreenShows() {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        assertEquals("Alertness", topics(main).get(0));
        pick(main, R.id.question_bank_item);
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("choose_question_bank_dialog_fragment");
        // Picking the secondary bank sets are_primary_categories_chosen to false and recreates
        // main with that bank's topics.
        chooser.getDialog().findViewById(R.id.secondary_question_bank_textview).performClick();
        idle();
        assertFalse(prefs().getBoolean("are_primary_categories_chosen", true));
        MainActivity second = controller.get();
        assertNotSame(main, second);
        assertEquals(Arrays.asList("Riding skills and attitude", "Your motorcycle", "Roads and weather"), topics(second));
    }
}
