/*
 * Sounds the alarm from the accelerometer without any screen. onCreate reads the saved limit and
 * alarm choice from the "pref" preferences once, builds a single MediaPlayer and registers for
 * accelerometer events. onStartCommand puts the service in the foreground on Android 8.0 and
 * later. Each sensor event is turned into G and starts the player above the limit, and onDestroy
 * unregisters and releases. Settings saved after creation take effect only on the next start.
 */
package jp.gr.java_conf.chronoluxsensor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

/**
 * Background run. Started by MainActivity's Start button when the screen mode is background, it
 * reads the accelerometer in place of the closed screen and plays the saved alarm sound whenever
 * the acceleration passes the saved limit. MainActivity stops it when it is opened again.
 */
public class TestService extends Service implements SensorEventListener {
    /**
     * The notification channel created in onStartCommand uses this id, and the
     * Notification.Builder uses it to attach to that channel.
     */
    private static final String CHANNEL_ID = "background";
    private SensorManager sensorManager;
    private MediaPlayer alarmPlayer; //音鳴らす用プレイヤー
    /**
     * Threshold in G, compared against the acceleration length divided by standard gravity.
     */
    private float pitchLimit;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // When nothing is saved the limit is 2 G.
        pitchLimit = prefs.getFloat("pitchLimit", 2);
        // Same order as MainActivity's alarmOptions: 3 is none, 4 the applied recording, which
        // stays null when no file was applied.
        switch (prefs.getInt("alarmMode", 0)) {
            // Any saved value without a case here, such as 3, leaves alarmPlayer null, and every
            // later use checks for that.
            case 0:
                alarmPlayer = MediaPlayer.create(this, R.raw.se_system41_pop);
                break;
            case 1:
                alarmPlayer = MediaPlayer.create(this, R.raw.se_system01_lightsaber);
                break;
            case 2:
                alarmPlayer = MediaPlayer.create(this, R.raw.se_system10_beam);
                break;
            case 4:
                // The URI is built from the app's private files path, where the recorder's apply
                // step copies the chosen recording.
                alarmPlayer = MediaPlayer.create(this, Uri.parse(getFilesDir().getPath() + "/TTapplied.wav"));
                break;
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the first accelerometer is used; on a device with none, no listener is registered
        // and the alarm can never sound.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before Android 8.0 MainActivity posts the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.runBack), NotificationManager.IMPORTANCE_LOW));
            // Tapping the notification opens MainActivity, which stops this service.
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.putExtra("notification", true);
            // NEW_TASK lets a non-activity context open the screen, and CLEAR_TOP brings an
            // existing MainActivity forward instead of stacking a second one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
            // exists, so the "notification" flag is always present.
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notiiconsmall)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notiiconlarge))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.runBack))
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
            // The notification id shared with MainActivity lets the screen cancel this same
            // notification when it stops the service.
            startForeground(MainActivity.MY_NOTIFICATION_ID, notification);
        }
        // START_STICKY has the system recreate the service after it is killed; the intent may then
        // be null, which is harmless because it is never read.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // G as in MainActivity: the length of the acceleration vector over standard gravity.
        double ref = Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2)
                + Math.pow(event.values[2], 2));
        // A phone at rest reading (0, 0, 9.80665) gives 1.0 G; a reading of (6, 8, 0) gives 10 /
        // 9.80665, about 1.02 G.
        float pitch = (float) (ref / 9.80665);
        // The isPlaying check stops a stream of readings above the limit from restarting the
        // sound, so each alarm plays to its end before it can start again.
        if (pitch > pitchLimit && alarmPlayer != null && !alarmPlayer.isPlaying()) {
            alarmPlayer.start();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the sensor manager would keep calling a destroyed service.
        sensorManager.unregisterListener(this);
        if (alarmPlayer != null) {
            alarmPlayer.release();
            // Clearing the field makes any late sensor event skip the released player.
            alarmPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
