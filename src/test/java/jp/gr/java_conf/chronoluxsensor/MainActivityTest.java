/*
 * Each test starts MainActivity fresh through launch() and drives it only as a user would: clicks,
 * menu items, dialog buttons and fed sensor readings. It then checks views, the "pref"
 * preferences, files, and private fields read by reflection. setUp builds the fake device before
 * any launch. Time moves only when idle is called, so the chart's 50 ms ticks happen exactly where
 * a test asks for them.
 */
package jp.gr.java_conf.chronoluxsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each job of the screen, started as a user starts it, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private File downloads;
    /**
     * Set by launch(); every helper that finds views or clicks needs launch() to have run first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // 19.6133 is twice standard gravity, so the range is 2 G; the max-range test expects three
        // times that, 6.0 G.
        shadowOf(accelerometer).setMaximumRange(19.6133f);
        shadowOf(sensorManager).addSensor(accelerometer);
        // The device's decoder: every source opens but the applied recording while it is missing.
        File applied = new File(app.getFilesDir(), "TTapplied.wav");
        // DataSource equality lets the provider recognise the applied recording among all the
        // sources the screen opens.
        DataSource appliedSource = DataSource.toDataSource(app, Uri.parse(applied.getPath()));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(appliedSource) && !applied.exists() ? null : new ShadowMediaPlayer.MediaInfo(300, 0));
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private void reading(float x, float y, float z) {
        // Listeners get the event synchronously, so readouts can be asserted right after reading()
        // with no idle.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(1).build());
    }

    private void readingG(double g) {
        // All of the reading is on the z axis, so its length is exactly g times gravity;
        // readingG(2) sends 19.6133 and shows "2.0 G".
        reading(0, 0, (float) (g * 9.80665));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs only tasks already due, such as work the click posted, without moving the
        // clock.
        idle(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    private static AlertDialog dialog() {
        // Returns null when no dialog has been shown in this test, which the refusal and
        // permission tests rely on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private XYSeries series() {
        return ((XYMultipleSeriesDataset) ReflectionHelpers.getField(activity, "mDataSet")).getSeriesAt(0);
    }

    private XYMultipleSeriesRenderer renderer() {
        return ReflectionHelpers.getField(activity, "mRenderer");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * ids and values pair up by index, so values must have at least ids.length entries.
     */
    private static void setPickers(AlertDialog dialog, int[] ids, int... values) {
        for (int i = 0; i < ids.length; i++) {
            ((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
        }
    }

    private static int[] pickers(AlertDialog dialog, int... ids) {
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((NumberPicker) dialog.findViewById(ids[i])).getValue();
        }
        return values;
    }

    /**
     * The item index is also the value the screen saves, for example item 1 in the sound list
     * saves alarmMode 1.
     */
    private void chooseItem(int menuId, int item) {
        menu(menuId);
        shadowOf(dialog()).clickOnItem(item);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void launchShowsTitleReadoutsStartAndEmptyChartWithDefaults() {
        launch();
        assertEquals("G Meter", activity.getTitle().toString());
        assertEquals("- G", text(R.id.pitch));
        assertEquals("- G", text(R.id.pitchMax));
        assertEquals("Start", text(R.id.button1));
        LinearLayout chart = activity.findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // The empty chart already holds one starting point.
        assertEquals(1, series().getItemCount());
        assertEquals(60, renderer().getXAxisMax(), 0);
        // The y axis defaults to 4, twice the default limit of 2 G.
        assertEquals(4, renderer().getYAxisMax(), 0);
    }

    @Test
    public void startPlotsGEveryFiftyMillisecondsAndStopHalts() {
        launch();
        press(R.id.button1);
        assertEquals("Stop", text(R.id.button1));
        readingG(2);
        assertEquals("2.0 G", text(R.id.pitch));
        idle(50);
        // One 50 ms tick adds the second point at x = 0.05 s, carrying the latest reading of 2 G.
        assertEquals(2, series().getItemCount());
        assertEquals(0.05, series().getX(1), 1e-9);
        assertEquals(2, series().getY(1), 1e-6);
        assertEquals("2.0 G", text(R.id.pitchMax));
        press(R.id.button1);
        assertEquals("Start", text(R.id.button1));
        idle(1000);
        // If plotting had gone on while stopped, the 1000 ms would have added about twenty points.
        assertEquals(3, series().getItemCount());
    }

    @Test
    public void gIsTheVectorLengthOverGravityAndMaxOnlyRises() {
        launch();
        press(R.id.button1);
        // sqrt(36 + 64) = 10 and 10 / 9.80665 is about 1.02, shown as "1.0 G".
        reading(6, 8, 0);
        assertEquals("1.0 G", text(R.id.pitch));
        idle(50);
        readingG(3);
        idle(50);
        readingG(1.5);
        idle(50);
        // The 1.5 G reading after the 3 G one leaves the maximum at 3.0 G.
        assertEquals("3.0 G", text(R.id.pitchMax));
    }

    @Test
    public void windowSlidesByHalfAndRunStopsAtPeriodThenStartClears() {
        // Width choice 2 gives a 10 s window, and a period of 20 s ends the run.
        prefs().edit().putInt("xAxisSelect", 2).putFloat("xAxisLimit", 20).apply();
        launch();
        press(R.id.button1);
        idle(12_000);
        assertEquals(10, renderer().getXAxisMax() - renderer().getXAxisMin(), 1e-9);
        // At 12 s the window has slid by half its width to 5–15 s; an unslid window would start at
        // 0.
        assertTrue(renderer().getXAxisMin() > 4.9);
        // After 21 s in all, the run has passed its 20 s period and stopped by itself.
        idle(9_000);
        assertEquals("Start", text(R.id.button1));
        int points = series().getItemCount();
        assertTrue(series().getX(points - 1) >= 20);
        idle(1000);
        assertEquals(points, series().getItemCount());
        press(R.id.button1);
        // A new Start clears back to the single starting point, the left edge and an empty
        // maximum.
        assertEquals(1, series().getItemCount());
        assertEquals(0, renderer().getXAxisMin(), 0);
        assertEquals("- G", text(R.id.pitchMax));
    }

    @Test
    public void alarmPlaysOnlyWhileMeasuringAndAboveTheLimit() {
        launch();
        MediaPlayer pop = ReflectionHelpers.getField(activity, "popPlayer");
        // A reading before Start must not play, even though it is above the limit.
        readingG(3);
        assertFalse(pop.isPlaying());
        press(R.id.button1);
        // 1.9 G stays under the default 2 G limit.
        readingG(1.9);
        assertFalse(pop.isPlaying());
        readingG(3);
        assertTrue(pop.isPlaying());
    }

    @Test
    public void clearResetsChartAndMax() {
        launch();
        press(R.id.button1);
        readingG(2);
        idle(500);
        press(R.id.button1);
        GraphicalView before = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart)).getChildAt(0);
        menu(R.id.menu_clear);
        assertEquals(1, series().getItemCount());
        assertEquals("- G", text(R.id.pitchMax));
        LinearLayout chart = activity.findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        // Clear puts in a new chart view rather than redrawing the old one.
        assertTrue(chart.getChildAt(0) != before);
    }

    @Test
    public void menusThatChangeTheRunAreRefusedWhileMeasuring() {
        launch();
        press(R.id.button1);
        idle(100);
        // Items and expected toasts pair up by index, so the two arrays must stay the same length
        // and order.
        int[] items = {R.id.menu_clear, R.id.menu_export, R.id.menu_maxRange, R.id.menu_period,
                R.id.menu_record, R.id.menu_screen, R.id.menu_textSize, R.id.menu_tips, R.id.menu_xaxis};
        int[] messages = {R.string.sorryActive, R.string.sorryActive4, R.string.sorryActive3,
                R.string.sorryActive2, R.string.sorryActive6, R.string.sorryActive2, R.string.sorryActive2,
                R.string.sorryActive3, R.string.sorryActive2};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(dialog());
        // Three points is the start point plus two 50 ms ticks, so the refused clear removed
        // nothing.
        assertEquals(3, series().getItemCount());
    }

    @Test
    public void exportWritesStartTimeAndRoundedPointsAndOkKeepsTheFile() throws Exception {
        // The permission is granted before launch so that export writes at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        press(R.id.button1);
        // 12.5 / 9.80665 is about 1.27, which appears as 1.3 in the CSV.
        reading(0, 0, 12.5f);
        idle(100);
        press(R.id.button1);
        menu(R.id.menu_export);
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        // The name is g_ followed by fourteen digits.
        assertTrue(files[0].getName().matches("g_\\d{14}\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertTrue(lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        // The first line is the start time; the data rows hold seconds and G at each tick.
        assertEquals(Arrays.asList("0.0,0.0", "0.05,1.3", "0.1,1.3"), lines.subList(1, lines.size()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(files[0].exists());
    }

    @Test
    public void exportAsksPermissionRefusesWithoutDataAndCancelDeletes() {
        launch();
        press(R.id.button1);
        idle(100);
        press(R.id.button1);
        menu(R.id.menu_export);
        // Without the permission, export only asks for it and writes nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.list().length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.menu_export);
        // Cancelling the export dialog deletes the file the export just wrote.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, downloads.list().length);
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());

        // After clear only the starting point is left, which counts as no data to export.
        menu(R.id.menu_clear);
        menu(R.id.menu_export);
        assertEquals("No data to export", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void limitSplitsIntoDigitsRebuildsAndSetsYAxisToTwiceIt() {
        prefs().edit().putFloat("pitchLimit", 12.3f).apply();
        launch();
        menu(R.id.menu_limit);
        int[] ids = {R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2};
        // The limit is split over three pickers as tens, units and tenths: 12.3 becomes 1, 2, 3.
        assertArrayEquals(new int[]{1, 2, 3}, pickers(dialog(), ids));
        setPickers(dialog(), ids, 0, 2, 5);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.5f, prefs().getFloat("pitchLimit", 0), 0);
        // The y axis becomes twice the new 2.5 G limit.
        assertEquals(5, renderer().getYAxisMax(), 1e-6);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void maxRangeShowsThreeTimesTheSensorRangeInG() {
        launch();
        menu(R.id.menu_maxRange);
        assertEquals("This sensor reads up to about 6.0 G.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void chosenSoundIsSavedAndPlaysAsTheAlarm() {
        launch();
        chooseItem(R.id.menu_mode, 1);
        assertEquals(1, prefs().getInt("alarmMode", 0));
        press(R.id.button1);
        readingG(3);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "lightsaberPlayer")).isPlaying());
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(activity, "popPlayer")).isPlaying());
    }

    @Test
    public void periodIsSavedFromThePickers() {
        launch();
        menu(R.id.menu_period);
        int[] ids = {R.id.numberPickerTime0, R.id.numberPickerTime1, R.id.numberPickerTime2, R.id.numberPickerTime3};
        // The period pickers are tens of minutes, minutes, tens of seconds and seconds; the
        // default 0, 1, 0, 0 is 60 s.
        assertArrayEquals(new int[]{0, 1, 0, 0}, pickers(dialog(), ids));
        setPickers(dialog(), ids, 1, 2, 3, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // 1×600 + 2×60 + 3×10 + 0 = 750 seconds.
        assertEquals(750, prefs().getFloat("xAxisLimit", 0), 0);
    }

    @Test
    public void periodInUseIsClampedToTenSecondsAndOneHour() {
        launch();
        int[] ids = {R.id.numberPickerTime0, R.id.numberPickerTime1, R.id.numberPickerTime2, R.id.numberPickerTime3};
        menu(R.id.menu_period);
        // 6, 9, 5, 0 is 3600 + 540 + 50 = 4190 s, cut to one hour in both the preference and the
        // field.
        setPickers(dialog(), ids, 6, 9, 5, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3600, prefs().getFloat("xAxisLimit", 0), 0);
        assertEquals(3600f, (float) ReflectionHelpers.getField(activity, "xAxisLimit"), 0);
        menu(R.id.menu_period);
        setPickers(dialog(), ids, 0, 0, 0, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // All zeros raises the period in use to 10 s; only the field is checked here.
        assertEquals(10f, (float) ReflectionHelpers.getField(activity, "xAxisLimit"), 0);
    }

    @Test
    public void recordWritesOneSecondOfMicrophoneAsWavAndPlayPlaysIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every sample the fake microphone hands over is 0x1234.
                Arrays.fill(data, offset, offset + size, (short) 0x1234);
                return size;
            }
        });
        launch();
        menu(R.id.menu_record);
        AlertDialog recorder = dialog();
        Button rec = recorder.findViewById(R.id.recBtn);
        rec.performClick();
        assertEquals(activity.getColor(R.color.colorRed), rec.getCurrentTextColor());
        AudioRecord.OnRecordPositionUpdateListener listener =
                ReflectionHelpers.getField(activity.audioRecord, "mPositionListener");
        listener.onPeriodicNotification(activity.audioRecord);
        listener.onPeriodicNotification(activity.audioRecord);
        // Idling a second lets the recording end, after which the button is enabled again and its
        // text turns back to black.
        idle(1000);
        assertTrue(rec.isEnabled());
        assertEquals(activity.getColor(R.color.colorBlack), rec.getCurrentTextColor());

        File wav = new File(activity.testIntRecPath);
        // The file holds the 44-byte header plus one buffer of 2-byte samples.
        assertEquals(44 + 2 * activity.bufferSize, wav.length());
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.seek(40);
            assertEquals(2 * activity.bufferSize, Integer.reverseBytes(file.readInt()));
            file.seek(44);
            // readShort reads high byte first, so the little-endian sample bytes 0x34 0x12 come
            // back as 0x3412.
            assertEquals(0x3412, file.readShort());
        }
        recorder.findViewById(R.id.playBtn).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
        // While playing, the record button stays disabled.
        assertFalse(recorder.findViewById(R.id.recBtn).isEnabled());
    }

    @Test
    public void saveLoadDeleteAndApplyTheRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertNull(ReflectionHelpers.getField(activity, "recordedPlayer"));
        File work = new File(activity.testIntRecPath);
        // Save, load and apply are checked as exact byte copies, so three arbitrary bytes are
        // enough.
        Files.write(work.toPath(), new byte[]{1, 2, 3});
        menu(R.id.menu_record);
        AlertDialog recorder = dialog();

        recorder.findViewById(R.id.saveBtn).performClick();
        ((EditText) dialog().findViewById(R.id.file_send_send_edit)).setText("take1");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The typed name becomes TT_take1.wav in the app's files directory.
        File saved = new File(app.getFilesDir(), "TT_take1.wav");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));

        // The working file is overwritten so that load is seen to copy the saved bytes back.
        Files.write(work.toPath(), new byte[]{9});
        recorder.findViewById(R.id.loadBtn).performClick();
        assertEquals("take1", ((Spinner) dialog().findViewById(R.id.spinner2)).getSelectedItem());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(work.toPath()));

        recorder.findViewById(R.id.applyBtn).performClick();
        // Apply copies the working file to TTapplied.wav, and the decoder now opens it, so
        // recordedPlayer exists.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "TTapplied.wav").toPath()));
        assertNotNull(ReflectionHelpers.getField(activity, "recordedPlayer"));
        // Sound item 4 is the applied recording.
        chooseItem(R.id.menu_mode, 4);
        MediaPlayer recorded = ReflectionHelpers.getField(activity, "recordedPlayer");
        press(R.id.button1);
        readingG(3);
        assertTrue(recorded.isPlaying());
        press(R.id.button1);

        recorder.findViewById(R.id.loadBtn).performClick();
        // The neutral button asks to delete the selected file, naming it in a confirmation dialog.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("take1", shadowOf(dialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(saved.exists());
    }

    @Test
    public void recorderIgnoresAnEmptyNameReportsNoFilesAndCopyFailsOnAMissingSource() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        Files.write(new File(activity.testIntRecPath).toPath(), new byte[]{1});
        menu(R.id.menu_record);
        AlertDialog recorder = dialog();
        recorder.findViewById(R.id.saveBtn).performClick();
        ((EditText) dialog().findViewById(R.id.file_send_send_edit)).setText("");
        // An empty name saves nothing, so the following load finds no file and says "No file".
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        recorder.findViewById(R.id.loadBtn).performClick();
        assertEquals("No file", ShadowToast.getTextOfLatestToast());

        File copy = new File(app.getFilesDir(), "copy.wav");
        // copy reports false for a source that does not exist and creates no destination.
        assertFalse(activity.copy(new File(app.getFilesDir(), "missing.wav"), copy));
        assertFalse(copy.exists());
    }

    @Test
    public void recorderAsksForTheMicrophoneFirst() {
        launch();
        menu(R.id.menu_record);
        // Without the microphone permission the recorder dialog does not open; the permission is
        // requested instead.
        assertNull(dialog());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void screenModeIsSaved() {
        launch();
        chooseItem(R.id.menu_screen, 1);
        assertEquals(1, prefs().getInt("backLight", 0));
    }

    @Test
    public void backgroundStartHandsOverToTheServiceAndReopeningStopsIt() {
        // backLight 1 is the background mode, where Start hands over to TestService and finishes
        // the screen.
        prefs().edit().putInt("backLight", 1).apply();
        launch();
        press(R.id.button1);
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TestService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records startService, so the service's lifecycle is run by hand with
        // the recorded intent.
        TestService service = Robolectric.buildService(TestService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.MY_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Measuring in the background", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted and the service is listed as running, so the second launch
        // can be seen to stop the service and cancel the notification.
        notifications.notify(MainActivity.MY_NOTIFICATION_ID, notification);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TestService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        launch();
        assertEquals(TestService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(MainActivity.MY_NOTIFICATION_ID));
    }

    @Test
    public void serviceSoundsTheSavedAlarmOverTheSavedLimit() {
        prefs().edit().putFloat("pitchLimit", 5).putInt("alarmMode", 2).apply();
        // Built without the screen, the service registers on the same shadow sensor manager, so
        // reading() reaches it.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create().startCommand(0, 1);
        MediaPlayer alarm = ReflectionHelpers.getField(service.get(), "alarmPlayer");
        readingG(4);
        // 4 G is under the saved 5 G limit; the 6 G reading after it starts sound item 2.
        assertFalse(alarm.isPlaying());
        readingG(6);
        assertTrue(alarm.isPlaying());
        service.destroy();
        // Destroying the service must leave no sensor listener behind.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void chartTextSizeIsSavedAndApplied() {
        launch();
        menu(R.id.menu_textSize);
        NumberPicker picker = dialog().findViewById(R.id.numberPickerTextSize);
        // The chart text size defaults to 15.
        assertEquals(15, picker.getValue());
        picker.setValue(30);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, prefs().getInt("chartTextSize", 0));
        assertEquals(30, renderer().getLabelsTextSize(), 0);
    }

    @Test
    public void tipsShowTheStory() {
        launch();
        menu(R.id.menu_tips);
        assertEquals(activity.getString(R.string.tipsStory), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void xAxisWidthIsSavedAndRestartsTheChart() {
        launch();
        press(R.id.button1);
        idle(500);
        press(R.id.button1);
        chooseItem(R.id.menu_xaxis, 1);
        assertEquals(1, prefs().getInt("xAxisSelect", 0));
        // Width choice 1 is a 20 s x axis, and choosing it restarts the chart with one point and a
        // new single view.
        assertEquals(20, renderer().getXAxisMax(), 0);
        assertEquals(1, series().getItemCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.chart)).getChildCount());
    }

    @Test
    public void yAxisMaxIsSavedFromThePickers() {
        launch();
        menu(R.id.menu_yaxis);
        int[] ids = {R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2};
        // The same three pickers as the limit: the default y axis of 4 shows as 0, 4, 0, and 1, 0,
        // 5 gives 10.5.
        assertArrayEquals(new int[]{0, 4, 0}, pickers(dialog(), ids));
        setPickers(dialog(), ids, 1, 0, 5);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(10.5f, prefs().getFloat("yAxis", 0), 0);
        assertEquals(10.5, renderer().getYAxisMax(), 1e-6);
    }

    @Test
    public void grantedPermissionsAreAcknowledged() {
        launch();
        int granted = PackageManager.PERMISSION_GRANTED;
        // Per these checks, request code 1 is storage and 2 is the microphone, and a denied result
        // shows no toast.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{granted});
        assertEquals("Storage access granted", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{granted});
        assertEquals("Microphone access granted", ShadowToast.getTextOfLatestToast());
    }
}
