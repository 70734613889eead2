/*
 * Schedules local notifications for a Unity game through AlarmManager and shows them when the
 * alarm broadcast arrives. Register arms a one-shot alarm on the elapsed-realtime clock, keyed by
 * id, and saves the entry to the "Notification" preferences. onReceive posts the notification,
 * then either re-arms a repeating entry a day later or marks a one-shot entry disabled. At boot,
 * saved enabled entries with ids 0 to 9 are loaded and armed again. Unregister cancels the alarm,
 * the notification and the saved entry.
 */
package com.valrenix.sgtest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {

    final static int RepeatInterval   = 86400000;
    /**
     * Only ids from 0 up to this count minus one are read back at boot, so an entry saved under
     * any other id is not re-armed after a reboot.
     */
    final static int NotificationCount= 10;
    /**
     * TriggerMillis is on the SystemClock.elapsedRealtime clock, not wall time.
     */
    static class BleachNotification {
        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;

        public BleachNotification(int id, String name, String title, String content, long triggerMillis, boolean repeat) {
            Id = id;
            Name = name;
            Title = title;
            Content = content;
            // A repeating entry whose time has passed is rolled forward to its next daily slot,
            // while a one-shot time is kept even if it is already past.
            TriggerMillis = repeat ? GetNextRepeatTime(triggerMillis) : triggerMillis;
            Repeat = repeat;
        }

        /**
         * Adds whole days until the time is no longer before now; e.g. a time one hour ago becomes
         * 23 hours from now, and a time already ahead is returned unchanged.
         */
        private long GetNextRepeatTime(long time) {
            long now = SystemClock.elapsedRealtime();
            while (time < now) {
                time += RepeatInterval;
            }
            return time;
        }
    }

    /**
     * Handles both the boot broadcast, which only re-arms saved entries, and the alarm broadcast
     * built by Register, which also posts the notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("UnitySanguo", "Bleach: onReceive......................" + action);

        // Alarms do not survive a reboot, so saved entries are armed again here, with isSave false
        // so they are not written back.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            ArrayList<BleachNotification> l = LoadAllNotification(context);
            for (BleachNotification bn : l) {
                Register(context, bn, false);
            }
        } else {
            Log.d("UnitySanguo", "Bleach: onReceive......................1");
            // Extras come from the intent built in Register; when they are missing, repeat
            // defaults to true and id to -1.
            boolean isRepeat = intent.getBooleanExtra("repeat", true);
            int id = intent.getIntExtra("id", -1);
            // A fired one-shot entry is marked disabled so the next boot does not arm it again.
            if (!isRepeat) {
                if (id != -1) {
                    DisableNotification(context, id);
                }
                Log.d("UnitySanguo", "Bleach: onReceive......................2");
            } else if (id != -1) {
                // The alarm is one-shot, so a repeating entry is armed again one day later without
                // saving it a second time.
                Register(context, new BleachNotification(id, intent.getStringExtra("name"), intent.getStringExtra("title"), intent.getStringExtra("content"), SystemClock.elapsedRealtime() + RepeatInterval, true), false);
            }
            Log.d("UnitySanguo", "Bleach: onReceive......................3");

            ApplicationInfo applicationInfo = null;
            try {
                PackageManager pkg = context.getPackageManager();
                applicationInfo = pkg.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("UnitySanguo", "Bleach: onReceive failed, reason: get applicationInfo failed.");
            }

            Log.d("UnitySanguo", "Bleach: onReceive......................4");
            // Tapping the notification opens the app's launch activity.
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            Bundle bundle = intent.getExtras();

            Notification.Builder mBuilder = new Notification.Builder(context);
            mBuilder.setTicker((String)bundle.get("name"));
            mBuilder.setSmallIcon(applicationInfo.icon);
            mBuilder.setContentTitle((String)bundle.get("title"));
            mBuilder.setContentText((String)bundle.get("content"));
            mBuilder.setAutoCancel(true);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentIntent(pi);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setNumber(1);



            Log.d("UnitySanguo", "Bleach: onReceive......................5");
            NotificationManager mNM=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the entry id, so a later notification with the same id
            // replaces the shown one, and Unregister can cancel it by id.
            mNM.notify(intent.getIntExtra("id", 0), mBuilder.build());

            Log.d("UnitySanguo", "Bleach: notify succeed!");
        }

    }

    /**
     * Entry point for the Unity side; e.g. 90 seconds gives an elapsed trigger of now plus 90000
     * ms, and the 1000L factor keeps the product in long range.
     */
    static public void Register(int id, String name, String title, String content, int secondsFromNow, boolean repeat) {
        long time = SystemClock.elapsedRealtime() + secondsFromNow * 1000L;
        BleachNotification bn = new BleachNotification(id, name, title, content, time, repeat);
        Register(UnityPlayer.currentActivity, bn, true);
    }

    static private void Register(Context context, BleachNotification bn, boolean isSave) {
        // The extras carry everything onReceive needs to build the notification and decide about
        // repeating, since nothing is looked up again when the alarm fires.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("name", bn.Name);
        intent.putExtra("title", bn.Title);
        intent.putExtra("content", bn.Content);
        intent.putExtra("id", bn.Id);
        intent.putExtra("repeat", bn.Repeat);

        // The entry id is the request code, so registering the same id again replaces its pending
        // alarm, and FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, bn.Id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The WAKEUP type wakes the device; M and later use the call that fires exactly even in
        // Doze, KitKat and later use exact timing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, bn.TriggerMillis, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, bn.TriggerMillis, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, bn.TriggerMillis, pi);
        }

        // Re-arms from onReceive and at boot pass false, so the stored trigger time stays the one
        // from the first registration.
        if(isSave) {
            SaveNotification(bn);
        }
        Log.d("UnitySanguo", "Bleach: Start Alarm...,id: " + bn.Id + "  name: " + bn.Name + "  title: " + bn.Title + "  content: " + bn.Content + "  triggerMillis: " + bn.TriggerMillis + "  currentTime:" + System.currentTimeMillis() + "  repeat: " + bn.Repeat);
    }

    static public void Unregister(int id) {
        Activity activity = UnityPlayer.currentActivity;

        // 取消闹钟
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // Matching the pending intent uses the component and request code and ignores extras, so
        // this bare intent finds the alarm that Register set for the id.
        PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // 取消通知
        NotificationManager mNM=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(id);

        // 从持久化中标记停用
        DisableNotification(activity, id);

        Log.d("UnitySanguo", "Bleach: Cancel, id: " + id);
    }

    static private void DisableNotification(Context context, int id) {
        // Writes -1 under the bare id key, which LoadAllNotification skips; the text, time and
        // repeat keys are left in place.
        SharedPreferences sp = context.getSharedPreferences("Notification", Context.MODE_APPEND);
        SharedPreferences.Editor edit = sp.edit();

        String sid = String.valueOf(id);
        edit.putInt(sid, -1);

        edit.commit();
    }

    static private void SaveNotification(BleachNotification notification) {
        SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences("Notification", Context.MODE_APPEND);
        SharedPreferences.Editor edit = sp.edit();

        // The enabled flag is stored under the id alone, and each field under the id followed by
        // the field name, e.g. "3title".
        String id = String.valueOf(notification.Id);

        edit.putInt(id, 1);
        edit.putString(id + "name", notification.Name);
        edit.putString(id + "title", notification.Title);
        edit.putString(id + "content", notification.Content);
        // Stored on the wall clock, since the elapsed-realtime clock starts again at each boot.
        edit.putLong(id + "triggerTime", notification.TriggerMillis + System.currentTimeMillis() - SystemClock.elapsedRealtime());
        edit.putBoolean(id + "repeat", notification.Repeat);

        edit.commit();
    }

    /**
     * Reads enabled entries back and converts their stored wall-clock time to the current boot's
     * elapsed clock.
     */
    static private ArrayList<BleachNotification> LoadAllNotification(Context context) {
        ArrayList<BleachNotification> l = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("Notification", Context.MODE_APPEND);
        for (int index = 0; index < NotificationCount; ++index) {
            String id = String.valueOf(index);
            int enabled = sp.getInt(id, -1);
            if(enabled == -1) {
                continue;
            }
            // E.g. a time stored 600 s ahead of the wall clock, loaded when elapsed is 50 s,
            // becomes 650 s; a repeating entry already past is then rolled forward by the
            // constructor.
            BleachNotification bn = new BleachNotification(index, sp.getString(id + "name", ""), sp.getString(id + "title", ""), sp.getString(id + "content", ""), sp.getLong(id + "triggerTime", 0) - System.currentTimeMillis() + SystemClock.elapsedRealtime(), sp.getBoolean(id + "repeat", false));
            l.add(bn);
        }
        return l;
    }

}
