/*
 * Receives Firebase Cloud Messaging pushes, stores each data payload as a row through SQL, and
 * then shows a system notification. The channel, colour, actions and sound of that notification
 * depend on the payload's "tipo" and on the sound settings stored for the cloud's impianto.
 * Channel ids have the form default_notification_channel_id + "_" + tipo + "_" + codice_cloud. The
 * static registerAlarmNotsConfiguration and registerBaseNotsConfiguration create channels with the
 * tipo "allarme" and "base", so a push carrying exactly that tipo reuses the channel they made. On
 * Oreo and later a channel keeps the sound it was first created with. Stored sound settings are
 * R.id values that getRingtone and getRingtoneBase turn into raw resources.
 */
package com.bravevik.linkcloud2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.Cloud;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Reassigned to a new SQL each time sendRegistrationToServer or sendNotification runs, and
     * closed before that method ends; onMessageReceived uses its own local instance instead.
     */
    private SQL db;
    /**
     * Set from the MyVolleyRequestHandler singleton on every shown notification, so it holds the
     * model that was last used.
     */
    private NotificheModel model;
    private SharedPreferences notifiche;
    /**
     * Relative to the external storage root; updateNotificationSound writes <channelId>.mp3 files
     * into this directory.
     */
    private static final String NOTIFICATION_PATH = "/Android/data/com.bravevik.linkcloud2/sounds/";

    /**
     * Static and shared by all instances: overwritten whenever sendNotification manages to parse a
     * custom alarm sound, and left as it was otherwise.
     */
    static Ringtone notificationRingtone;

    /**
     * Called when a message is received: stores the data payload in the local
     * database and shows a notification for it.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        Log.d(TAG, "Message data notification: " + remoteMessage.getNotification());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {



            // The keys read are tipo, ts, title, body, codice_cloud and sottotipo; the value under
            // "sottotipo" is passed as the uid argument. A missing key yields null.
            Map<String, String> params = remoteMessage.getData();
            String tipo = params.get("tipo");
            String timestamp=params.get("ts");
            String titolo=params.get("title");
            String text=params.get("body");
            String cloudid=params.get("codice_cloud");
            String uid=params.get("sottotipo");

            // This local instance hides the field of the same name and is closed in the finally
            // block below, whether the insert succeeds or fails.
            SQL db=new SQL(this.getBaseContext());
            try {
                    // A payload without "tipo" throws a NullPointerException here; the catch logs
                    // it, so no row is stored and no notification is shown.
                    if(tipo.contains("allarme") ){
                        db.insert_notifica(timestamp, cloudid, "", tipo, uid, titolo, text, "", "");
                    }else {
                        db.insert_notifica(timestamp, cloudid, "", tipo, uid, titolo, text, "", "");
                    }

                // Runs inside the try, so anything that sendNotification throws (database lookups,
                // a null tipo) is logged rather than propagated; the row inserted just before it
                // stays stored. sendNotification opens its own SQL through the field, apart from
                // the local one.
                sendNotification(remoteMessage);

            }catch (Exception e){
                Log.d(TAG, "MFMS Exception: " + e.getStackTrace());
            }finally {
                db.close();
            }
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The token is only written to the local database; no network call happens on this path.
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Stores the new FCM token in the local database.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Opened and closed within this one call, so the field never holds an open connection
        // after the method returns.
        db = new SQL(this.getBaseContext());
        db.updateFCMToken(token);
        db.close();
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param remoteMessage FCM message received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, Accesso.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an equal intent make these notifications share one PendingIntent,
        // which each of them can send. CLEAR_TOP finishes activities above an existing Accesso.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //DATI:
        //tipo
        //timestamp
        //titolo
        //text
        //cloudid
        //uid
        Map<String, String> params = remoteMessage.getData();
        // The same payload keys that onMessageReceived already used to store the row are read
        // again here.
        String tipo = params.get("tipo");
        String timestamp=params.get("ts");
        String titolo=params.get("title");
        String text=params.get("body");
        String cloudid=params.get("codice_cloud");
        String uid=params.get("sottotipo");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // For example, tipo "allarme" and codice_cloud "42" give the default channel id followed
        // by "_allarme_42", the same id that registerAlarmNotsConfiguration builds for cloudcode
        // "42". Any other tipo, even one that contains "allarme", gives a different channel.
        String channelId = getString(R.string.default_notification_channel_id) + "_" + tipo + "_" + cloudid;

        db=new SQL(this.getBaseContext());
        // Sound used when custom sounds are off (flag_sound is not 1).
        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nessuno);

        // The impianto number that belongs to this cloud; it is the key for every sound and TVCC
        // lookup that follows.
        String nr = db.getImpiantobyCloud(cloudid);

        String tvccPackage = db.getCurrentTVCCSelection(nr);

        Uri sound = null;
        Uri base=null;
        // Fallback beep, used when custom sounds are on but the chosen sound could not be parsed.
        Uri defaultur=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);

        // BASE SOUND ---------------------------------------------------
        int flag_sound = db.getFlagSound(nr);

        // Only a flag equal to 1 turns on the stored alarm and base sounds; any other value keeps
        // R.raw.nessuno.
        if (flag_sound == 1) {

            //ALARM SOUND
            String alarm_sound_s = db.getAlarmSound(nr);

            String base_sound_s = db.getBaseSound(nr);

            // Any failure leaves both alarm and base sound unset
            try {
                // The stored alarm setting is an R.id in string form. A null or non-numeric value
                // makes Integer.parseInt throw, which the catch below handles. An id missing from
                // the map gives -1, and so a URI ending in "/-1", without any exception.
                sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + getRingtone(Integer.parseInt(alarm_sound_s)));

                // Created from the alarm URI only, and not played anywhere in this method.
                notificationRingtone=RingtoneManager.getRingtone(this,sound);

                // Parsed after the alarm sound, so a bad base setting also clears the alarm URI
                // that was already built; notificationRingtone keeps the value just given to it.
                base = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + getRingtoneBase(Integer.parseInt(base_sound_s)));
            } catch (Exception e) {
                sound = null;
                base = null;
            }
        }

        // Every database read this method needs is finished at this point, so the connection
        // closes before the notification is built.
        db.close();

        // It uses the same request code 0 as the Accesso intent but a different target component,
        // so the system keeps it as a separate PendingIntent.
        PendingIntent openCloudIntent=PendingIntent.getActivity(this, 0 /* Request code */, new Intent(this, Cloud.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action clAction = new NotificationCompat.Action(R.drawable.ic_cloud, "Cloud", openCloudIntent);

        NotificationCompat.Builder notificationBuilder=null;
        // tvccPackage is a package name. When it names an installed app, a VideoLink action
        // launches that package's main activity next to the Cloud action.
        Intent launchIntent = (tvccPackage != null && !tvccPackage.isEmpty()) ? this.getPackageManager().getLaunchIntentForPackage(tvccPackage) : null;
        // It is null when tvccPackage is empty or null or names no installed app with a launcher
        // activity, and then the notification offers only the Cloud action.
        if (launchIntent != null) {

            // Request code 0 again; the launch intent's own component keeps this PendingIntent
            // apart from the Accesso and Cloud ones.
            PendingIntent openCamerasIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action vlAction = new NotificationCompat.Action(R.drawable.video_solid, "VideoLink", openCamerasIntent);

            // The two builders differ only in the VideoLink action, which is added before Cloud. A
            // tipo that contains "allarme" gives red, any other tipo gives blue.
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_app_notifications)
                    .setContentTitle(titolo)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor((tipo.contains("allarme") ? Color.RED : Color.BLUE))
                    .setContentIntent(pendingIntent)
                    .addAction(vlAction)
                    .addAction(clAction);
        } else {

            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_app_notifications)
                    .setContentTitle(titolo)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor((tipo.contains("allarme") ? Color.RED : Color.BLUE))
                    .setContentIntent(pendingIntent)
                    .addAction(clAction);

        }


        // Sound for the builder, which applies below Oreo. With custom sounds on, an "allarme"
        // tipo gets the alarm sound and any other tipo gets the base sound, each falling back to
        // beep when null. With custom sounds off, R.raw.nessuno is used.
        if(flag_sound==1) {
            if(tipo.contains("allarme")) {
                if (sound != null) {
                    notificationBuilder.setSound(sound);

                } else {
                    notificationBuilder.setSound(defaultur);

                }
            }
            else{
                if (base != null) {
                    notificationBuilder.setSound(base);

                } else {
                    notificationBuilder.setSound(defaultur);

                }
            }
        }else{
            notificationBuilder.setSound(defaultSoundUri);
        }
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel's user-visible name is the channelId itself. IMPORTANCE_HIGH lets the
            // system show the notification as a heads-up.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setLightColor((tipo.contains("allarme") ? Color.RED : Color.BLUE));
            channel.enableVibration(true);
            // The pattern is 0 ms delay, 1000 ms vibration, 500 ms pause, then 1000 ms vibration.
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            channel.enableVibration(true);
            // The choice matches the builder logic above, because from Oreo the channel's sound is
            // the one that plays. Every branch tags the audio as USAGE_ALARM, the base and nessuno
            // cases included.
            if(flag_sound==1) {
                if(tipo.contains("allarme")) {
                    if (sound != null) {
                        channel.setSound(sound,
                                new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build());

                    } else {
                        channel.setSound(defaultur,
                                new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build());

                    }
                }
                else{
                    if (base != null) {
                        channel.setSound(base,
                                new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build());

                    } else {
                        channel.setSound(defaultur,
                                new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build());

                    }
                }
            }else{
                channel.setSound(defaultSoundUri,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
            }
            // If a channel with this id already exists, created earlier here or by a register
            // method, the system keeps that channel's sound, so the sound chosen above has no
            // effect on it.
            notificationManager.createNotificationChannel(channel);
        }

        // The id is random in 0 to 9998, so earlier notifications normally stay visible. If two
        // pushes draw the same id, the later one replaces the earlier.
        notificationManager.notify(new Random().nextInt(9999) /* ID of notification */, notificationBuilder.build());

        model=MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;
        // Built from the data map, so every value in the JSON is a string, exactly as it arrived
        // in the payload.
        JSONObject js = new JSONObject(remoteMessage.getData());
        Log.d("json",js.toString());
        // postValue hands the value to the main thread later; if several are posted before that
        // dispatch, observers see only the last one.
        model.getNotificheLiveData().postValue(js.toString());
        model.getNotificheLiveData().getValue().isEmpty();
    }

    /**
     * Creates, on Oreo and later, the "allarme" channel for cloudcode with the alarm sound whose
     * R.id is in param_sound. flag 1 turns on the custom sound and any other value selects
     * R.raw.nessuno. Because a channel's sound is fixed once created, this only shapes a channel
     * whose id is still free; isCreated tells whether it is.
     */
    public static void registerAlarmNotsConfiguration(Context context,String cloudcode,int flag,String param_sound){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, Accesso.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same id format that sendNotification uses, with tipo "allarme", so pushes whose tipo
        // is exactly "allarme" land on this channel.
        String channelId = context.getString(R.string.default_notification_channel_id) + "_" + "allarme" + "_" + cloudcode;
        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.nessuno);
        Uri defaultur=Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep);

        Uri s=null;
        if(flag==1) {
            try{
                // The value is an R.id passed in as a string; getRingtone maps it to a raw
                // resource.
                s = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + getRingtone(Integer.parseInt(param_sound)));
            }catch(Exception e){
                // A null or non-numeric param_sound falls back to the beep sound.
                s=defaultur;
            }
        }


        PendingIntent openCloudIntent = PendingIntent.getActivity(context, 0 /* Request code */, new Intent(context, Cloud.class),
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Action clAction = new NotificationCompat.Action(R.drawable.ic_cloud, "Cloud", openCloudIntent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_app_notifications)
                    .setColor(Color.RED)
                    .setContentIntent(pendingIntent)
                    .addAction(clAction);
            if(flag==1) {
                if (s != null) {
                    notificationBuilder.setSound(s);
                } else {
                     notificationBuilder.setSound(defaultur);

                }
            }else{
                notificationBuilder.setSound(defaultSoundUri);
            }
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The settings match the ones sendNotification gives a new channel, except that the
            // light colour is always red.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            channel.enableVibration(true);
            // With flag 1, s holds either the parsed sound or beep; otherwise R.raw.nessuno is
            // used, and all of them are tagged USAGE_ALARM.
            if(flag==1) {
                if(s!=null) {
                    channel.setSound(s,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());
                }
                else{
                    channel.setSound(defaultur,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());

                }
            }else{
                channel.setSound(defaultSoundUri,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
            }

            // This has no effect on the sound of a channel that already exists with this id.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The base counterpart of registerAlarmNotsConfiguration. It creates the channel for tipo
     * "base" with a blue light and a sound taken from getRingtoneBase.
     */
    public static void registerBaseNotsConfiguration(Context context,String cloudcode,int flag,String param_sound){

        Intent intent = new Intent(context, Accesso.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Matches sendNotification's channel only for a push whose tipo is exactly "base".
        String channelId = context.getString(R.string.default_notification_channel_id) + "_" + "base" + "_" + cloudcode;

        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.nessuno);
        Uri defaultur = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep);

        Uri s=null;
        if(flag==1) {
            try{
                // Uses the base sound map, so param_sound must be one of the nine base R.id
                // values; any other number gives -1 and a URI ending in "/-1".
                s = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"+getRingtoneBase(Integer.parseInt(param_sound)));
            }catch(Exception e){
                // A null or non-numeric param_sound falls back to beep, just as in the alarm
                // version.
                s=defaultur;
            }
        }


        PendingIntent openCloudIntent=PendingIntent.getActivity(context, 0 /* Request code */, new Intent(context, Cloud.class),
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Action clAction = new NotificationCompat.Action(R.drawable.ic_cloud, "Cloud", openCloudIntent);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_app_notifications)
                .setColor(Color.BLUE)
                .setContentIntent(pendingIntent)
                .addAction(clAction);

        if(flag==1) {
            if (s != null) {
                notificationBuilder.setSound(s);
            } else {
                notificationBuilder.setSound(defaultur);
            }
        }else{
            notificationBuilder.setSound(defaultSoundUri);
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Same settings as the alarm channel apart from the blue light colour.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            channel.enableVibration(true);
            if(flag==1) {
                if(s!=null) {
                    channel.setSound(s,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());
                }
                else{
                    channel.setSound(defaultur,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());

                }
            }else{
                channel.setSound(defaultSoundUri,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
            }

            // Keeps the sound that an existing channel with this id already has.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Copies the raw resource soundId to NOTIFICATION_PATH + channelId + ".mp3" under external
     * storage, on a background task through BackgroundTaskHelper. It does nothing once the task
     * has finished.
     */
    public static void updateNotificationSound(Context context,String channelId,int soundId){
        new BackgroundTaskHelper(
                new BackgroundTaskHelper.BackgroundTaskListener() {
                    @Override
                    public void doTask() {
                        File file = new File(Environment.getExternalStorageDirectory()
                                + NOTIFICATION_PATH + channelId + ".mp3");
                        // The old file is deleted first, so the copy starts from an empty file.
                        if(file.exists()) {
                            file.delete();
                        }

                        // Make sure the path directory exists.
                        File path = new File(file.getParent());
                        // Creates any missing parent directories; its result is not checked, so
                        // directories that already exist are fine.
                        path.mkdirs();

                        try {
                            // Copy the raw sound resource into the file
                            FileOutputStream fOut = new FileOutputStream(file);
                            // Fails with an exception if soundId is not a raw resource; that
                            // exception is printed and the caller is not told.
                            InputStream in = context.getResources().openRawResource(soundId);
                            byte[] buff = new byte[1024];
                            int read = 0;
                            // Copies in chunks of up to 1024 bytes until read returns -1 at the
                            // end of the resource.
                            while ((read = in.read(buff)) != -1) {
                                fOut.write(buff, 0, read);
                            }

                            fOut.close();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    @Override
                    public void doAfterTask() {

                    }
                }
        ).execute();
    }

    /**
     * Returns true only on Oreo and later when a channel with chID exists; below Oreo it always
     * returns false.
     */
    public static boolean isCreated(String chID,Context context){
        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel nc=manager.getNotificationChannel(chID);
            if(nc!=null){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Two-step lookup. The stored setting is an R.id value, mapped first to an index from 0 to 25
     * and then to a raw resource id, so both switches must be edited together. Returns -1 for -1
     * or any id not listed; callers still build a URI from that.
     */
    private static int getRingtone(int id){
        int type=-1;
        int soundid=-1;
        // An id of -1 skips the first switch, so type stays -1 and the method returns -1.
        if(id!=-1){

            // For example, R.id.fire_alarm gives type 12, and the second switch turns that into
            // R.raw.fire_alarm.
            switch(id){
                case R.id.nessuno:
                    type=0;
                    break;
                case R.id.air_bomb:
                    type=1;
                    break;
                case R.id.autodestruction:
                    type=2;
                    break;
                case R.id.beep_beep:
                    type=3;
                    break;
                case R.id.bell_factory:
                    type=4;
                    break;
                case R.id.boat_alarm:
                    type=5;
                    break;
                case R.id.car_alarm:
                    type=6;
                    break;
                case R.id.classic_alarm:
                    type=7;
                    break;
                case R.id.classic_clock_alarm:
                    type=8;
                    break;
                case R.id.closed_driveway:
                    type=9;
                    break;
                case R.id.enginery_stroke:
                    type=10;
                    break;
                case R.id.evacuation:
                    type=11;
                    break;
                case R.id.fire_alarm:
                    type=12;
                    break;
                case R.id.floor_evacuation:
                    type=13;
                    break;
                case R.id.high_beep:
                    type=14;
                    break;
                case R.id.long_oven_alarm:
                    type=15;
                    break;
                case R.id.nuclear_alert:
                    type=16;
                    break;
                case R.id.old_train:
                    type=17;
                    break;
                case R.id.open_driveway:
                    type=18;
                    break;
                case R.id.oven_alarm:
                    type=19;
                    break;
                case R.id.ready:
                    type=20;
                    break;
                case R.id.security_alert:
                    type=21;
                    break;
                case R.id.space_sign:
                    type=22;
                    break;
                case R.id.speed_beep:
                    type=23;
                    break;
                case R.id.piezo:
                    type=24;
                    break;
                case R.id.cut_alarm:
                    type=25;
                    break;
                default:
                    type=-1;
                    break;
            }
        }

        // Each index maps to the raw resource of the same name; indexes 0 to 25 line up with the
        // first switch one by one.
        switch(type){
            case 0:
                soundid=R.raw.nessuno;
                break;
            case 1:
                soundid=R.raw.air_bomb;
                break;
            case 2:
                soundid=R.raw.autodestruction;
                break;
            case 3:
                soundid=R.raw.beep_beep;
                break;
            case 4:
                soundid=R.raw.bell_factory;
                break;
            case 5:
                soundid=R.raw.boat_alarm;
                break;
            case 6:
                soundid=R.raw.car_alarm;
                break;
            case 7:
                soundid=R.raw.classic_alarm;
                break;
            case 8:
                soundid=R.raw.classic_clock_alarm;
                break;
            case 9:
                soundid=R.raw.closed_driveway;
                break;
            case 10:
                soundid=R.raw.enginery_stroke;
                break;
            case 11:
                soundid=R.raw.evacuation;
                break;
            case 12:
                soundid=R.raw.fire_alarm;
                break;
            case 13:
                soundid=R.raw.floor_evacuation;
                break;
            case 14:
                soundid=R.raw.high_beep;
                break;
            case 15:
                soundid=R.raw.long_oven_alarm;
                break;
            case 16:
                soundid=R.raw.nuclear_alert;
                break;
            case 17:
                soundid=R.raw.old_train;
                break;
            case 18:
                soundid=R.raw.open_driveway;
                break;
            case 19:
                soundid=R.raw.oven_alarm;
                break;
            case 20:
                soundid=R.raw.ready;
                break;
            case 21:
                soundid=R.raw.security_alert;
                break;
            case 22:
                soundid=R.raw.space_sign;
                break;
            case 23:
                soundid=R.raw.speed_beep;
                break;
            case 24:
                soundid=R.raw.piezo;
                break;
            case 25:
                soundid=R.raw.cut_alarm;
                break;
            default:
                soundid=-1;
                break;
        }
        return soundid;
    }

    /**
     * Works the same two-step way as getRingtone, with nine base sounds numbered 0 to 8 and no
     * separate -1 check; ids that are not listed, -1 among them, return -1.
     */
    private static int getRingtoneBase(int id){
        int type=-1;
        int soundid=-1;

        switch(id){
            case R.id.nessuno:
                type=0;
                break;
            case R.id.beep:
                type=1;
                break;
            case R.id.ball:
                type=2;
                break;
            case R.id.ringbell:
                type=3;
                break;
            case R.id.diapason:
                type=4;
                break;
            case R.id.ringbell2:
                type=5;
                break;
            case R.id.splash:
                type=6;
                break;
            case R.id.door:
                type=7;
                break;
            // R.id.drumstick gives type 8, which the second switch maps to R.raw.drumsticks; the
            // two names differ.
            case R.id.drumstick:
                type=8;
                break;
            default:
                type=-1;
                break;
        }

        switch(type){
            case 0:
                soundid=R.raw.nessuno;
                break;
            case 1:
                soundid=R.raw.beep;
                break;
            case 2:
                soundid=R.raw.ball;
                break;
            case 3:
                soundid=R.raw.ringbell;
                break;
            case 4:
                soundid=R.raw.diapason;
                break;
            case 5:
                soundid=R.raw.ringbell2;
                break;
            case 6:
                soundid=R.raw.splash;
                break;
            case 7:
                soundid=R.raw.door;
                break;
            case 8:
                soundid=R.raw.drumsticks;
                break;
            default:
                soundid=-1;
                break;
        }
        // Callers build a resource URI from this value whether or not it is -1.
        return soundid;
    }
}
