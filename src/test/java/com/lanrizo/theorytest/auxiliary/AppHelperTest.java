/*
 * Schedules the reminder alarm, fires its broadcast through NotificationPublisher, and checks that
 * the posted notification opens MainActivity with the reminder extra set. It then cancels the
 * alarm through a freshly built PendingIntent to show that it matches the scheduled one.
 */
package com.lanrizo.theorytest.auxiliary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void reminderAlarmPostsTheNotificationThatOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // now is read before scheduling, so the five-day check, 5*24*3600*1000 = 432,000,000 ms,
        // is a lower bound that still holds if scheduling takes time.
        long now = System.currentTimeMillis();
        AppHelper.scheduleReminderAlarm(app);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime - now >= 5 * 24 * 3600 * 1000L);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Exactly one receiver declared in the manifest must accept the fired intent.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(fired, 0).size());

        // The receiver is called directly with the fired intent rather than through broadcast
        // delivery.
        new NotificationPublisher().onReceive(app, fired);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertNotNull(shown);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("one_week_no_use_notification", false));

        // MainActivity's start clears the pending reminder with the same intent.
        PendingIntent same = AppHelper.createReminderPendingIntent(app);
        // AlarmManager.cancel removes alarms whose intents match under filterEquals, so the empty
        // queue afterwards shows that the helper rebuilds an intent matching the scheduled one.
        same.cancel();
        alarms.cancel(same);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
