/*
 * Tests the feedback row on the main screen's topic list: its first question, then the yes path to
 * the store page and the no path to the feedback dialog. Both tests use fifthLaunchAfterATest. It
 * stores a launch count of 4, unlocks every topic and starts the main screen, then checks that the
 * row is still absent. It then opens a quick test and runs that activity through to destroy before
 * bringing the main screen back. PAUSED looper mode runs posted work only when idle() is called.
 */
package com.lanrizo.theorytest.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanrizo.theorytest.moto.R;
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

import app.database.TestDatabase;

/** The feedback request row over the topic list, to the store page or the feedback dialog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackRowTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Moves the paused looper's clock on by two seconds, so posts delayed by up to two seconds
     * also run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    /** The 5th launch with every topic unlocked; the row shows once a quick test was opened. */
    ActivityController<MainActivity> fifthLaunchAfterATest() {
        // commit() writes synchronously, so the count is already stored when the activity reads
        // it.
        ctx.getSharedPreferences("app_settings", 0).edit().putInt("launches_count", 4).commit();
        new TestDatabase(ctx, true).unlockAllCategoriesOf(true);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Before any test has been opened the row is not there.
        assertNull(mc.get().findViewById(R.id.request_for_feedback_view));
        mc.get().findViewById(R.id.next_framelayout).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent test = shadowOf(mc.get()).getNextStartedActivity();
        // The main screen is paused and stopped while the test runs its whole life, then
        // restarted, in the same order as a real round trip.
        mc.pause().stop();
        Robolectric.buildActivity(QuestionsActivity.class, test).setup().pause().stop().destroy();
        mc.restart().start().resume();
        idle();
        return mc;
    }

    static String question(RequestForFeedbackView row) {
        return ((TextView) row.findViewById(R.id.question_textview)).getText().toString();
    }

    @Test
    public void yesLeadsToTheStorePageAndTheRowGoesForGood() {
        ActivityController<MainActivity> mc = fifthLaunchAfterATest();
        RequestForFeedbackView row = mc.get().findViewById(R.id.request_for_feedback_view);
        assertEquals(ctx.getString(R.string.asking_for_opinion_question), question(row));
        row.findViewById(R.id.confirm_textview).performClick();
        assertEquals(ctx.getString(R.string.asking_to_rate_on_google_play_question), question(row));
        // Registers a handler for the store intent with the package manager shadow; without it the
        // intent would resolve to nothing.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        play.activityInfo.name = "Store";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(store, play);
        row.findViewById(R.id.confirm_textview).performClick();
        idle();
        // The launch is read from the application shadow, and only the data URI is compared.
        assertEquals(store.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        assertNull(mc.get().findViewById(R.id.request_for_feedback_view));
        // The row stays gone after a full stop and restart of the screen.
        mc.pause().stop().restart().start().resume();
        idle();
        assertNull(mc.get().findViewById(R.id.request_for_feedback_view));
    }

    @Test
    public void noLeadsToTheFeedbackDialog() {
        MainActivity main = fifthLaunchAfterATest().get();
        RequestForFeedbackView row = main.findViewById(R.id.request_for_feedback_view);
        // No changes the question to the feedback one; confirming it opens the feedback dialog
        // fragment and removes the row.
        row.findViewById(R.id.negate_textview).performClick();
        assertEquals(ctx.getString(R.string.asking_to_give_feedback_question), question(row));
        row.findViewById(R.id.confirm_textview).performClick();
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("feedback_dialog_fragment"));
        assertNull(main.findViewById(R.id.request_for_feedback_view));
    }
}
