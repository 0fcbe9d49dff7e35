/*
 * Posts one system notification for an event type, picks which menu activity a tap opens, and
 * plays a notification or alarm sound. SendNotification reads the user's settings from the
 * ImpNotifiche preferences and stores the two sound URIs in fields. It then calls
 * playNotificationSound or playAlarmSound, which rely on those fields being set first. Alarm
 * sounds repeat from a timer while the app is not in the foreground, counting plays in a field
 * shared by every timer this instance starts. The static Ringtone r holds the last ringtone
 * created by any instance.
 */
package com.bravevik.linkcloud2.Notifiche;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravevik.linkcloud2.Menu.Eventi;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.Menu.Storico;
import com.bravevik.linkcloud2.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificheManager  {

    /**
     * Set on each SendNotification call; calling a play method before any SendNotification leaves
     * its URI null.
     */
    private SharedPreferences notifiche;
    private Uri uriAlarm;
    private Uri uriNoti;

    /**
     * Overwritten by every play call in every instance, so it refers only to the most recent
     * ringtone.
     */
    public static Ringtone r;
    /**
     * Count of alarm replays, shared by all timers this instance starts and reset by each
     * playAlarmSound call.
     */
    int alarmPlays = 0;


    public void SendNotification(String title, String text, String not_type, Context context) {

        NotificationManager notificationManager;
        PendingIntent pendingIntent;

        notifiche = context.getSharedPreferences("ImpNotifiche", Context.MODE_PRIVATE);
        // A saved URI string wins. With none stored, both fall back to the default notification
        // sound, so the alarm uses it too unless the user set one.
        uriAlarm = Uri.parse(notifiche.getString("UriAlarm", String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));
        uriNoti = Uri.parse(notifiche.getString("UriNoti", String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));

        // Maps each known type to the screen a tap opens, and every intent clears the task and
        // starts a new one. A null not_type throws NullPointerException here, before the try
        // block.
        switch (not_type) {
            case "Allarme Ingressi":
            case "Ingressi":
            {
                Intent i = new Intent(context, MenuIng.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                break;
            }

            case "Allarme Rapina":
            case "Allarme Generale":
            case "Allarme":
            {
                Intent i = new Intent(context, Eventi.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                break;

            }

            case "Storico_TC": {
                Intent i = new Intent(context, Storico.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                break;
            }

            case "Scenari": {
                Intent i = new Intent(context, Scenari.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                break;
            }

            case "Allarme Programmi":
            {
                Intent i = new Intent(context, MenuProg.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                Log.e("LOG: ", "INTENT SETTATO");
                break;
            }

            case "Programmi":
            {
                Intent i = new Intent(context, MenuProg.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                break;
            }

            case "Uscite" : {
                Intent i = new Intent(context, MenuDom.class );
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, i,0);
                break;
            }

            // Unknown types still post a notification, but tapping it opens nothing.
            default:
                pendingIntent = null;
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // && binds tighter than ||. With allow_noti on, every type posts; with it off, only
            // types containing "Allarme" post, and only if allow_alarm is on. Example: "Scenari"
            // with allow_noti false posts nothing, while "Allarme Rapina" with allow_alarm true
            // still posts.
            if (notifiche.getBoolean("allow_noti", true) || not_type.contains("Allarme") && notifiche.getBoolean("allow_alarm", true)) {

                String CHANNEL_ID="bravevik_linkcloud";

                // Android 8.0 (API 26) and later need a channel. Recreating an existing channel id
                // keeps the user's channel settings, so the light and vibration set here apply
                // only when the channel is first created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){// 26
                    Notification.Builder not_channel = new Notification.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(pendingIntent);
                    NotificationChannel channel= new NotificationChannel(CHANNEL_ID, "bravevik_channel", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("Canale notifiche Acme.");
                    channel.enableLights(true);
                    channel.setLightColor(not_type.contains("Allarme") ? Color.RED : Color.BLUE); // Sets the notification light color for notifications posted to this channel
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);

                    // Sound plays apart from the notification, and only with allow_sound on: types
                    // containing "Allarme" (such as "Allarme Ingressi") get the repeating alarm,
                    // and the rest get a single play.
                    if (notifiche.getBoolean("allow_sound", true) && !not_type.contains("Allarme")) {
                        playNotificationSound(context);
                    } else if (notifiche.getBoolean("allow_sound", true) && not_type.contains("Allarme")) {
                        playAlarmSound(context);
                    }
                    // Both paths use the fixed id 190117, so each new notification replaces the
                    // previous one instead of stacking.
                    notificationManager.notify(190117, not_channel.build());
                }
                else {
                    // Before API 26 the shown title is not_type, not the title argument, and the
                    // accent colour marks alarms red.
                    notificationManager.notify(190117, new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(not_type)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setColor(not_type.contains("Allarme") ? Color.RED : Color.BLUE)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentIntent(pendingIntent).build());


                    if (notifiche.getBoolean("allow_sound", true) && !not_type.contains("Allarme")) {
                        playNotificationSound(context);
                    } else if (notifiche.getBoolean("allow_sound", true) && not_type.contains("Allarme")) {
                        playAlarmSound(context);
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("LEVEL", Log.ERROR);
            crashlytics.log("Notifiche manager " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("LEVEL", Log.ERROR);
            crashlytics.log("Notifiche manager " + e.toString());
        }
    }

    /**
     * Plays the uriNoti sound once; failures are only printed.
     */
    public void playNotificationSound(Context context) {
        try {
            r = RingtoneManager.getRingtone(context, uriNoti);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks every second, starting after 1 s. While the app is not in the foreground, it replays
     * the alarm, up to 5 plays; after the fifth its timer ends.
     */
    public void playAlarmSound(Context context) {
        try {
            r = RingtoneManager.getRingtone(context, uriAlarm);
            // each alarm's timer replays its own ringtone, not the newest one in r
            final Ringtone ring = r;
            // Each alarm starts a new Timer thread. cancel runs only once alarmPlays reaches 5, so
            // while the app stays in the foreground the timer keeps checking every second.
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // ogni 1 secondo, se l' utente NON è nell' app, VIENE PLAYATO CMQ! (max 5 volte)
                    if (!ring.isPlaying() && alarmPlays < 5) {
                        if (!isAppOpen(context)) {
                            ring.play();
                            alarmPlays=alarmPlays+1;
                        } else {
                            ring.stop();
                        }
                    }
                    if (alarmPlays >= 5) {
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
            // Runs right after scheduling, before the first tick 1 s later. It restarts the count
            // at 0 for this alarm and for any older timer still running.
            alarmPlays = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Se true, l' app è aperta (la sua attività è in primo piano).
    private boolean isAppOpen(Context context) {
        // getRunningTasks(1) returns at most the top task. The app counts as open only if the top
        // activity's package matches, and an empty list means not open.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equals("com.bravevik.linkcloud2");
    }
}
