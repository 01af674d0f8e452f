/*
 * Setup order matters: setup() runs the activity's creation callbacks, so the accelerometer, the
 * media decoder and the Download folder must exist before buildActivity. The loop then feeds one
 * reading and advances the main looper 50 ms per step, so sensor input and the screen's timed work
 * interleave as on a device.
 */
package jp.gr.java_conf.chronoluxsensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. It lays out the device's parts that the screen needs (an
 * accelerometer, players that open the sounds, a Download folder), launches MainActivity as the
 * launcher does, measures while the phone is shaken for a few seconds (Start, then Stop), then
 * prints the texts on screen and writes the window to target/screen.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Every source gets a 300 ms duration and no preparation delay, so each MediaPlayer the
        // screen creates opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Emulated external storage starts empty, so the Download folder has to be made.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first click is Start; the second click after the loop is Stop.
        activity.findViewById(R.id.button1).performClick();
        for (int i = 0; i < 100; i++) {
            // Only the z axis moves, swinging between 0.2 G and 1.8 G: i = 0 gives 1.0 G, and sin
            // peaks near i = 9.4 for 1.8 G. 100 steps of 50 ms make five simulated seconds, about
            // 2.6 swings.
            float shake = (float) (9.80665 * (1 + 0.8 * Math.sin(i / 6.0)));
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0, 0, shake})
                    .setTimestamp(i * 50_000_000L).build());
            // idleFor advances the main looper clock and runs the tasks that fall due, so the
            // screen's timed updates happen between readings.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        activity.findViewById(R.id.button1).performClick();

        System.out.println("Title: " + activity.getTitle());
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The window's size comes from the layout pass that setup() performed.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes draw produce real pixels in the bitmap.
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root when run
        // through Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so only visible texts print;
        // Buttons are TextViews and print too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
