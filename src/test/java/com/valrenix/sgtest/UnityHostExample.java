/*
 * Runs one scripted session that prints results rather than asserting them. It plays the game's
 * JNI calls (the locale methods by reflection, the device description, pay, login) and then
 * Android's part: arming two alarms, firing both, showing the posted notifications and stored
 * entries, unregistering one, and finally a reboot with a BOOT_COMPLETED broadcast and no game.
 * Every step runs on the state the earlier ones left behind, that is the alarms, the
 * "Notification" preferences and UnityPlayer.currentActivity, so the steps must keep this order.
 */
package com.valrenix.sgtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/** The start: plays the game's part (its JNI calls) and Android's, and prints what comes back. */
@Config(instrumentedPackages = "com.valrenix.sgtest")
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Kept in a field so that printAlarms can list the alarms at any step.
     */
    private ShadowAlarmManager alarms;

    @Test
    public void play() throws Exception {
        // Building the activity makes it UnityPlayer.currentActivity before any plug-in call.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        for (String name : new String[] {"getCurrentLanguage", "getCurrentCountry"}) {
            Method method = LocaleHelper.class.getDeclaredMethod(name);
            method.setAccessible(true);
            print("LocaleHelper." + name + ": " + method.invoke(null));
        }
        print("Global.getDeviceDesc: " + Global.getDeviceDesc());
        Global.pay("server1", "player7", "gems100", "order42", "ext");
        print("Global.pay kept: " + Global.m_server_id + " " + Global.m_player_id + " " + Global.m_product_id
                + " " + Global.m_productOrider + " " + Global.m_product_ext);
        // Only the return is shown, since login gives back nothing to print.
        Global.login();
        print("Global.login returned");

        // Delays are in seconds, so the triggers land 60000 and 120000 ms after the printed time.
        print("Register at " + SystemClock.elapsedRealtime() + " ms: id 1 one-shot in 60 s, id 2 daily in 120 s");
        AlarmReceiver.Register(1, "Energy", "Energy is full", "Come back", 60, false);
        AlarmReceiver.Register(2, "Daily", "Daily reward", "It waits", 120, true);
        printAlarms();
        for (int i = 0; i < 2; i++) {
            // Each pass takes the earliest alarm, so id 1 fires first and then id 2.
            ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Moving the clock to the trigger time first means the receiver sees that moment as
            // now.
            ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
            alarms.fireAlarm(alarm);
            // The broadcast only reaches the receiver once the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            print("Posted: " + n.tickerText + " / " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
                    + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        // Prints every stored key, such as each id's title and its enabled state.
        print("Stored: " + game.getSharedPreferences("Notification", Context.MODE_PRIVATE).getAll());
        printAlarms();
        // Id 2 was re-armed a day on when it fired, and Unregister cancels that alarm and its
        // notification.
        AlarmReceiver.Unregister(2);
        print("Unregister(2): notifications left " + shadowOf(nm).size());
        printAlarms();

        AlarmReceiver.Register(3, "Castle", "Castle built", "It is ready", 3600, false);
        print("Register id 3 in 3600 s; reboot: alarms gone, elapsed clock on a new base 5 h on, no game");
        // getNextScheduledAlarm removes each alarm it returns, so this empties the list the way a
        // reboot does.
        while (alarms.getNextScheduledAlarm() != null) { }
        // The elapsed clock moves five hours against the wall clock, while id 3's hour has not yet
        // run out.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(5));
        // Boot arrives with no running game.
        UnityPlayer.currentActivity = null;
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        print("BOOT_COMPLETED at " + SystemClock.elapsedRealtime() + " ms:");
        printAlarms();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private void printAlarms() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The extras come from the alarm's saved intent, and -1 and false are the defaults
            // printed when an extra is absent.
            print("  alarm id " + intent.getIntExtra("id", -1) + " at " + alarm.triggerAtTime + " ms, wake-up "
                    + (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) + ", repeat " + intent.getBooleanExtra("repeat", false));
        }
        print("  alarms armed: " + alarms.getScheduledAlarms().size());
    }
}
