/*
 * Drives AlarmReceiver through Robolectric's alarm, notification and clock shadows and checks what
 * it leaves in the "Notification" preferences. Before every test, startGame registers id 1 as a
 * one-shot due in 60 s and id 2 as a repeating entry due in 120 s, so every test starts with those
 * two alarms armed. fireNext moves the clock to the earliest alarm, fires it and runs the main
 * looper so that the receiver handles the broadcast. The tests then read back the posted
 * notifications, the stored entries and the alarms still scheduled.
 */
package com.valrenix.sgtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

// The plug-in's classes are put under Robolectric's clocks, so that their wall clock is the test's.
@Config(instrumentedPackages = "com.valrenix.sgtest")
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Milliseconds in one day, the step by which a repeating entry is moved on.
     */
    private static final long DAY = 86400000L;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences stored;
    /**
     * Elapsed realtime in ms, read just before the two Register calls, so expected trigger times
     * are offsets from it.
     */
    private long now;

    @Before
    public void startGame() {
        // UnityPlayerActivity's onCreate makes this activity UnityPlayer.currentActivity before
        // Register runs.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The same preferences file the receiver writes: the title is stored under the id plus
        // "title" ("1title"), and the state is stored under the bare id.
        stored = activity.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        now = SystemClock.elapsedRealtime();
        // Delays are in seconds, so these triggers fall at now + 60000 and now + 120000 ms.
        AlarmReceiver.Register(1, "n1", "t1", "c1", 60, false);
        AlarmReceiver.Register(2, "n2", "t2", "c2", 120, true);
    }

    /** Lets the clock reach the next alarm, then Android fires it and delivers its broadcast. */
    private long fireNext() {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The clock is moved to the trigger time before firing, so the receiver sees that time as
        // now and a repeating entry's next trigger counts from it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(alarm);
        // Broadcast delivery is queued on the main looper, and the receiver only runs once the
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        // Returns the trigger time so that callers can work out the next day's trigger.
        return alarm.triggerAtTime;
    }

    private List<ScheduledAlarm> armed(int count) {
        // Checks the count first, so a wrong number of alarms fails as a count mismatch rather
        // than as an index error in the caller.
        assertEquals(count, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms();
    }

    @Test
    public void registerArmsExactWakeUpAlarmsSecondsAheadAndStoresEach() {
        // Index 0 is id 1, the earlier of the two alarms.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, armed(2).get(0).type);
        assertEquals(now + 60000, armed(2).get(0).triggerAtTime);
        assertEquals(now + 120000, armed(2).get(1).triggerAtTime);
        assertEquals("t1", stored.getString("1title", null));
        // An enabled entry holds 1 under its bare id.
        assertEquals(1, stored.getInt("2", -1));
    }

    @Test
    public void firingPostsTheNotificationDisablesAOneShotAndRearmsARepeatingOneADayLater() {
        // The first call fires id 1 at 60 s and the second fires id 2 at 120 s, whose trigger time
        // is kept.
        fireNext();
        long repeating = fireNext();

        Notification posted = notifications.getNotification(1);
        assertEquals("n1", posted.tickerText);
        assertEquals("t1", shadowOf(posted).getContentTitle());
        assertEquals("c1", shadowOf(posted).getContentText());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("t2", shadowOf(notifications.getNotification(2)).getContentTitle());
        // After firing, the one-shot's state becomes -1, while the repeating entry stays at 1.
        assertEquals(-1, stored.getInt("1", 0));
        assertEquals(1, stored.getInt("2", 0));
        // For example, a trigger at now + 120000 is re-armed for now + 120000 + 86400000, and it
        // is the only alarm left.
        assertEquals(repeating + DAY, armed(1).get(0).triggerAtTime);
    }

    @Test
    public void unregisterCancelsTheAlarmAndTheNotificationAndDisablesTheEntry() {
        fireNext();
        fireNext();
        // Both alarms have fired, so notification 2 is showing when Unregister is checked against
        // it.
        AlarmReceiver.Unregister(2);

        armed(0);
        assertNull(notifications.getNotification(2));
        assertEquals(-1, stored.getInt("2", 0));
    }

    @Test
    public void bootRearmsEnabledEntriesBelowTenAtTheirDueMomentWithoutTheGame() {
        // Id 4 is stored but disabled, and id 12 is enabled but not below ten, so neither one
        // should come back after boot.
        AlarmReceiver.Register(4, "n4", "t4", "c4", 60, false);
        AlarmReceiver.Unregister(4);
        AlarmReceiver.Register(12, "n12", "t12", "c12", 60, false);

        // A reboot drops every alarm and puts the elapsed-realtime clock on a new base against the
        // wall clock; the game is not started.
        while (alarms.getNextScheduledAlarm() != null) { }
        // Three minutes pass, so both moments (60 s and 120 s) are behind the wall clock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(5));
        // The five hours the elapsed clock gains against the wall clock, so each stored moment
        // maps to an elapsed trigger five hours later than before.
        long newBase = 5 * 3600000L;
        // With no current activity, the receiver has only the stored entries to rebuild from.
        UnityPlayer.currentActivity = null;
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        // The one-shot comes back at its own moment, which is already past: now + 60000 +
        // 18000000.
        assertEquals(now + 60000 + newBase, armed(2).get(0).triggerAtTime);
        // The repeating entry's moment has passed, so it moves on in whole days.
        assertEquals(now + 120000 + newBase + DAY, armed(2).get(1).triggerAtTime);
    }

    @Test
    public void alarmWithoutAnIdStillPostsAndDisablesOrRearmsNothing() {
        Intent alarm = new Intent(activity, AlarmReceiver.class)
                .putExtra("name", "n").putExtra("title", "t").putExtra("content", "c");
        // Both broadcasts lack an "id" extra, and they are delivered together when the looper
        // idles.
        activity.sendBroadcast(alarm); // a missing "repeat" counts as repeating
        activity.sendBroadcast(new Intent(alarm).putExtra("repeat", false));
        shadowOf(getMainLooper()).idle();

        assertEquals("t", shadowOf(notifications.getNotification(0)).getContentTitle());
        // The notification goes out under id 0, but nothing is stored under "0".
        assertFalse(stored.contains("0"));
        // Only the two alarms from setup remain, so no extra alarm was armed.
        armed(2);
    }
}
