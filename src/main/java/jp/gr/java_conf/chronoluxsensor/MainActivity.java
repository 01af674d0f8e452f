/*
 * Turns accelerometer readings into a live value of total acceleration in G and plots it against
 * elapsed seconds on an AChartEngine line chart. During a measurement it also plays a chosen sound
 * whenever a reading goes over a set limit. The sensor callback stores the latest value in pitch.
 * A Handler ticker, started by the Start button, samples pitch every 50 ms into the chart's single
 * series until sensorOn is cleared or the measurement length is reached. onCreate must build the
 * renderer and dataset before onResume creates the chart view from them, and every reset path
 * removes the old view and calls mChartCreate again. Options-menu dialogs change the settings,
 * save each under its own key in the "pref" preferences that onCreate reads back, export the
 * series as CSV, and record, save, load and apply a one-second microphone clip used as an alarm
 * sound.
 */
package jp.gr.java_conf.chronoluxsensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Id shared by the notice posted in sendNotification and the cancel call in onCreate, so
     * reopening the activity removes the notice posted when measuring moved to the background.
     */
    public static int MY_NOTIFICATION_ID = 1110;
    /**
     * Sample rate in Hz for microphone recording, used both to size the minimum AudioRecord buffer
     * and to open the recorder, so both calls agree on the rate.
     */
    static final int SAMPLING_RATE = 44100;
    private static final String TAG = "MainActivity";
    /**
     * Labels for the sound dialog. The chosen index is stored as alarmMode, where 0 to 2 are the
     * bundled sounds, 3 plays nothing and 4 plays the applied recorded clip.
     */
    private String[] alarmOptions;
    /**
     * Labels for the X-axis window dialog; indexes 0, 1 and 2 become windows of 60, 20 and 10
     * seconds through xAxisSelect.
     */
    private String[] xAxisOptions;
    /**
     * Labels for the run-mode dialog; index 1 makes the Start button start TestService and close
     * the activity instead of measuring here.
     */
    private String[] backLightOptions;
    /**
     * True only between a Start press and stopButton. It gates the ticker's reposting, the alarm
     * in onSensorChanged and most menu actions, which refuse with a toast while it is set.
     */
    private boolean sensorOn = false;
    /**
     * Scratch digits for the number-picker dialogs: the limit dialog uses slots 0 to 2, the period
     * dialog 0 to 3 and the Y-axis dialog 3 to 5, and each handler writes its slots just before
     * reading them.
     */
    private String[] figures = new String[6];
    /**
     * Highest pitch since the last reset. Resets set it to 1, so after one the label changes only
     * once a reading passes 1 G.
     */
    private float pitchMax; //最大値格納
    /**
     * Alarm threshold in G while measuring; read from "pref" with a default of 2 and set in 0.1
     * steps from 0.0 to 19.9 by the limit dialog.
     */
    private float pitchLimit;
    private float xAxis; //X軸長さ
    private float xAxisHalf; //X軸の半分（リセット用）
    /**
     * Measurement length in seconds; the ticker stops once addX reaches it, and the period dialog
     * keeps it within 10 to 3600.
     */
    private float xAxisLimit; //X軸の限界（停止用）
    /**
     * Top of the Y axis in G, default 4. The limit dialog also sets the renderer's maximum to
     * twice pitchLimit without changing this field.
     */
    private float yAxis;
    private int alarmMode; //何の音を鳴らすか
    private int backLight;
    private int xAxisSelect;
    /**
     * Text size for axis titles, chart title, labels and legend; the text-size dialog limits it to
     * 1 to 50.
     */
    private int chartTextSize;
    private float pitch; //加速度(G)格納
    /**
     * Choice pending in an open single-choice dialog. It is copied into the real setting only when
     * OK is pressed, so Cancel leaves the setting unchanged.
     */
    private int result_position;
    private MediaPlayer mediaPlayer; //レコード用プレイヤー
    private MediaPlayer popPlayer; //音鳴らす用プレイヤー
    private MediaPlayer lightsaberPlayer; //音鳴らす用プレイヤー
    private MediaPlayer beamPlayer; //音鳴らす用プレイヤー
    private MediaPlayer recordedPlayer; //音鳴らす用プレイヤー
    private Calendar startTime; //計測開始時刻
    private GraphicalView mChartView;
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataSet;
    private File savedFile; //csv保存対応
    /**
     * Writer for the working clip; tStartRecord replaces it with a fresh instance for each
     * recording.
     */
    private MyWaveFile wavFile = new MyWaveFile();
    AudioRecord audioRecord = null;
    /**
     * Samples for one AudioRecord read, sized in 16-bit samples as half of bufferSize, which is
     * counted in bytes.
     */
    private short buffer[];
    TextView pitchText;  //現在の加速度表示
    TextView tvPitchMax; //最大値テキスト
    SensorManager sensorManager;
    /**
     * Working clip in app-private storage that recording, playback, Save, Load and Apply all go
     * through.
     */
    String testIntRecPath;
    /**
     * Applied clip that recordedPlayer plays for alarm choice 4; only Apply writes it, by copying
     * the working clip over it.
     */
    private String fileIntRecPath;
    /**
     * mediaFlag is the record dialog's state: 0 idle, 1 recording, 2 playing back. bufferSize is
     * AudioRecord's minimum buffer in bytes.
     */
    int mediaFlag, bufferSize;
    /**
     * Elapsed measurement time in seconds, raised by 0.05 each tick and used as the X value of
     * each new point.
     */
    private double addX = 0; //X軸に対して追加する値
    /**
     * Seconds since the visible window last moved; set to xAxisHalf after each move, so the next
     * move comes half a window later.
     */
    private double cumX = 0; //ある程度経過させたら周期をリセットするための変数
    /**
     * Created while the activity is constructed on the main thread, so the ticker and the
     * recording auto-stop both run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Chart ticker. Every 50 ms it appends the latest pitch 0.05 further along X, so X reads
     * as seconds of measurement. It posts itself again only while sensorOn is true.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            addX += 0.05;
            cumX += 0.05;
            // The ticker plots pitch as it is at that moment. Readings between ticks are not
            // plotted, but the alarm in onSensorChanged still sees each of them.
            mDataSet.getSeriesAt(0).add(addX, pitch);
            // Once the window has filled, it is recentred on addX, moving by half its width. With
            // xAxis 60 and xAxisHalf 30, at about 60 s the view becomes 30..90 and cumX drops to
            // 30; about 30 s later it becomes 60..120. No move happens once addX has reached
            // xAxisLimit.
            if (cumX >= xAxis && addX < xAxisLimit){
                mRenderer.setXAxisMin(addX - xAxisHalf);
                mRenderer.setXAxisMax(addX + xAxisHalf);
                cumX = xAxisHalf;
            }
            // Keeps the running maximum and rewrites its label only when a new maximum appears,
            // with one decimal, e.g. 2.46 is shown as "2.5 G".
            if ( pitch > pitchMax ) {
                pitchMax = pitch;
                tvPitchMax.setText(MessageFormat.format("{0,number,0.0} G",
                        pitchMax));
            }
            mChartView.repaint();
            // Reaching xAxisLimit clears sensorOn, so the check below posts no further tick; with
            // the default 60 s this happens after about 1200 ticks.
            if (addX >= xAxisLimit){ stopButton(); }
            if (sensorOn) {
                handler.postDelayed(updateRunnable, 50);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.tiltString));

        // サービスが行動する時のテスト
        boolean isRunningService = false;
        // If TestService appears among the running services, it is stopped and the notice under
        // MY_NOTIFICATION_ID is cancelled, so returning to the activity ends the service that
        // background mode started.
        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TestService.class.getName().equals(service.service.getClassName())) {
                isRunningService = true;
                break;
            }
        }
        if ( isRunningService ) {
            Intent stopService = new Intent(MainActivity.this, TestService.class);
            stopService(stopService);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MainActivity.MY_NOTIFICATION_ID);
        }

        // The menu dialogs save to the same keys. On first launch the defaults apply: limit 2 G, Y
        // axis 4 G, 60 s measurement, first sound, text size 15, 60 s window and foreground mode.
        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        pitchLimit = prefs.getFloat("pitchLimit", 2);
        yAxis = prefs.getFloat("yAxis", 4);
        xAxisLimit = prefs.getFloat("xAxisLimit", 60);
        alarmMode = prefs.getInt("alarmMode", 0);
        chartTextSize = prefs.getInt("chartTextSize", 15);
        xAxisSelect = prefs.getInt("xAxisSelect", 0);
        backLight = prefs.getInt("backLight", 0);

        // Both clip paths are in the app's private files directory, which also holds saved clips
        // named TT_<name>.wav.
        testIntRecPath = getFilesDir().getPath() + "/TTtest.wav";
        fileIntRecPath = getFilesDir().getPath() + "/TTapplied.wav";

        // Set again on every Start. Export uses it both for the CSV's first line and for the file
        // name.
        startTime = Calendar.getInstance();

        /* 初期設定 */
        switch (xAxisSelect){
            // Maps xAxisSelect to the window width and its half; the X-axis dialog repeats this
            // mapping. Index 1, for example, gives a 20 s window that moves by 10 s.
            case 0:
                xAxis = 60;
                xAxisHalf = 30;
                break;
            case 1:
                xAxis = 20;
                xAxisHalf = 10;
                break;
            case 2:
                xAxis = 10;
                xAxisHalf = 5;
                break;
        }

        tvPitchMax = findViewById(R.id.pitchMax);

        //アラーム用配列
        alarmOptions = new String[5];
        alarmOptions[0] = getString(R.string.sound1);
        alarmOptions[1] = getString(R.string.sound2);
        alarmOptions[2] = getString(R.string.sound3);
        alarmOptions[3] = getString(R.string.none);
        alarmOptions[4] = getString(R.string.record);

        //x軸用配列
        xAxisOptions = new String[3];
        xAxisOptions[0] = getString(R.string.xAxis1);
        xAxisOptions[1] = getString(R.string.xAxis2);
        xAxisOptions[2] = getString(R.string.xAxis3);

        //バックグラウンド用配列
        backLightOptions = new String[2];
        backLightOptions[0] = getString(R.string.foregroundString);
        backLightOptions[1] = getString(R.string.backgroundString);

        // pop音の元ファイル
        popPlayer = MediaPlayer.create(this,R.raw.se_system41_pop);
        lightsaberPlayer = MediaPlayer.create(this,R.raw.se_system01_lightsaber);
        beamPlayer = MediaPlayer.create(this,R.raw.se_system10_beam);
        // MediaPlayer.create returns null when the applied clip is absent or cannot be opened, so
        // recordedPlayer may be null; onDestroy and the alarm check both test for that.
        recordedPlayer = MediaPlayer.create(this, Uri.parse(fileIntRecPath));

        pitchText = findViewById(R.id.pitch);

        initSensor(); //センサーイニシャル

        // Seeds the single chart series with one point at (0, 0); export treats a series of fewer
        // than two points as having nothing measured.
        double[] vXCustom = new double[] {0};
        double[] vYCustom = new double[] {0};
        final String[] vSeriesNames = new String[]{ "Blue" };
        final List<double[]> vXCustom_List = new ArrayList<>();
        vXCustom_List.add(vXCustom);
        final List<double[]> vYCustom_List = new ArrayList<>();
        vYCustom_List.add(vYCustom);
        final int[] vSeriesColors = new int[]{Color.GREEN};
        final PointStyle[] vPointStyles = new PointStyle[]{PointStyle.POINT};

        // Text sizes come from the saved chartTextSize, and the text-size dialog applies them
        // again. The axes start at 0..xAxis by 0..yAxis.
        mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setAxisTitleTextSize(chartTextSize);         // 各軸のタイトルのテキストサイズ
        mRenderer.setChartTitleTextSize(chartTextSize);        // グラフタイトルのテキストサイズ
        mRenderer.setLabelsTextSize(chartTextSize);            // スケールラベルのテキストサイズ
        mRenderer.setLegendTextSize(chartTextSize);            // 凡例のテキストサイズ
        mRenderer.setPointSize(5);                             // 描画点のサイズ.
        mRenderer.setMargins(new int[] {20,30,15,20});	       // グラフ外周白枠部の上下左右のマージン.

        int length = vSeriesColors.length;
        // One renderer per colour entry. With one colour, one green point-style renderer pairs
        // with the single series at index 0.
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(vSeriesColors[i]);                      // 描画カラー
            r.setPointStyle(vPointStyles[i]);                  // 描画点のスタイル
            r.setFillPoints(true);                             // 描画点を単色で描画.
            mRenderer.addSeriesRenderer(r);                    // 描画のためのデータを登録
        }
        mRenderer.setXTitle("sec");
        mRenderer.setXAxisMin(0);
        mRenderer.setXAxisMax(xAxis); // X軸の最大値.
        mRenderer.setYAxisMin(0);
        mRenderer.setYAxisMax(yAxis);

        mRenderer.setAxesColor(Color.LTGRAY);                  // 軸部及びスケールラベルの色.
        mRenderer.setLabelsColor(Color.LTGRAY);                // 値の表示色.ラベルの色
        mRenderer.setXLabels(5);                               // X軸のスケールラベルの数.
        mRenderer.setYLabels(5);                               // Y軸のスケールラベルの数.
        mRenderer.setShowGrid(true);                           // 軸目盛の表示有無.
        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);          // X軸ラベルの配置 LEFT, CENTER, RIGHT.
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);          // Y軸ラベルの配置 LEFT, CENTER, RIGHT.
        mRenderer.setShowLegend(false);                         // 凡例表示有無.

        //パンの有効化を行う.(X軸, Y軸)
        mRenderer.setPanEnabled(true, true);
        //パンの許可範囲を設定する.
        mRenderer.setPanLimits(new double[] {0, 3600, 0, 20});

        // ズームの許可設定
        mRenderer.setZoomEnabled(false, false);

        // The dataset holds one series at index 0. The ticker, export and every reset use that
        // index, and resets remove the series and add a new one rather than clearing it.
        mDataSet = new XYMultipleSeriesDataset();
        /** データのインスタンス生成 *********************************************************************************************************************/
        XYSeries series = new XYSeries(vSeriesNames[0], 0);
        double[] xy = vXCustom_List.get(0);
        double[] values = vYCustom_List.get(0);
        int seriesLength = xy.length;
        for (int k = 0; k < seriesLength; k++) {
            series.add(xy[k], values[k]);
        }
        mDataSet.addSeries(series);

        /******************************************************  ボタンの定義 ********/
        final Button startButton = findViewById(R.id.button1);
        // Three outcomes: stop a running measurement, start TestService and close the activity
        // when background mode is chosen, or start measuring here.
        startButton.setOnClickListener(v -> {
            if ( sensorOn ) {
                stopButton();
            } else if ( backLight == 1 ) {
                Intent i = new Intent(getApplication(), TestService.class);
                // From Android 8 the service is started as a foreground service. On older versions
                // sendNotification posts the notice from here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                    sendNotification();
                }
                // Finishing hands measuring over to the service; onCreate stops that service again
                // when the activity is next opened.
                finish();
            } else {
                // A run that went past xAxisLimit is wiped before restarting, as Clear does. A run
                // stopped early keeps its points, and the new run continues from the current addX.
                if ( addX > xAxisLimit ) {
                    tvPitchMax.setText(getString(R.string.minusString));
                    addX = 0.0;
                    cumX = 0.0;
                    pitchMax = 1;
                    mRenderer.setXAxisMin(0);
                    mRenderer.setXAxisMax(xAxis);
                    mDataSet.removeSeries(0);
                    XYSeries series1 = new XYSeries("Blue", 0);
                    series1.add(0, 0);
                    mDataSet.addSeries(series1);
                    mChartView = null;
                    LinearLayout aLLayout = findViewById(R.id.chart);
                    // Removes the old chart view, taken to be the first child of the chart layout,
                    // before mChartCreate adds one built on the new series.
                    aLLayout.removeViewAt(0);
                    mChartCreate();
                }

                startTime = Calendar.getInstance();

                startButton.setText(getString(R.string.stopString));

                sensorOn = true;
                mChartView.repaint();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //スクリーン常時点灯
                // A tick still queued from before a quick Stop is dropped, so only one chain runs.
                handler.removeCallbacks(updateRunnable);
                // The first tick runs 50 ms after Start, so the first plotted point lies at 0.05
                // s.
                handler.postDelayed(updateRunnable, 50);

            }
        });
        startButton.setEnabled(true);
    }

    //センサーの始動
    @Override
    public void onResume() {
        super.onResume();
        // Registers the first accelerometer in the list. With none, no readings arrive and
        // pitch stays 0. onPause undoes the registration.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            Sensor sensor = sensors.get(0);
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        // The chart view is created on the first resume, after onCreate has set up mDataSet and
        // mRenderer; later resumes only repaint the existing view.
        if (mChartView == null) {
            mChartCreate();
        } else {
            mChartView.repaint();
        }
    }

    //センサーの停止
    @Override
    public void onPause() {
        super.onPause();
        // Readings stop while paused, so pitch and the alarm do not update. A running ticker keeps
        // posting ticks with the last pitch.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the three bundled sound players and, if it exists, the recorded-clip player;
        // only that one needs a null check, because MediaPlayer.create can return null for it.
        popPlayer.stop();
        popPlayer.release();
        popPlayer = null;
        lightsaberPlayer.stop();
        lightsaberPlayer.release();
        lightsaberPlayer = null;
        beamPlayer.stop();
        beamPlayer.release();
        beamPlayer = null;
        if (recordedPlayer != null) {
            recordedPlayer.stop();
            recordedPlayer.release();
            recordedPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 comes from isStoragePermissionGranted and 2 from
        // isRecordPermissionGranted. A grant only shows a toast, so the user repeats the action
        // that asked. A denial shows nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: "+permissions[0]+ "was "+grantResults[0]);
            if (requestCode == 1) {
                Toast toast = Toast.makeText(this, getString(R.string.permitString1), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.permitString2), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    //ストップボタンを押した場合の状態
    public void stopButton(){
        // Stopping only clears sensorOn and the keep-screen-on flag. The sensor stays registered,
        // so the live reading still updates, and the alarm is silent because it checks sensorOn. A
        // tick already queued runs once more and does not repost.
        Button stopButton = findViewById(R.id.button1);
        stopButton.setText(getString(R.string.startString));
        sensorOn = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //スクリーン常時点灯を解除
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            // Sets the private static flag sHasPermanentMenuKey of ViewConfiguration to false by
            // reflection before inflating the menu. Any failure here, such as the field being
            // absent, is caught and printed, and the menu still inflates.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        getMenuInflater().inflate(R.menu.hoge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //アイテムが選択された判定
        switch (item.getItemId()) {
            //Clear選択時
            case R.id.menu_clear:
                // Clear is refused while measuring. Otherwise it resets time, window and maximum,
                // replaces the series with one seeded at (0, 0) and rebuilds the chart view.
                if (sensorOn) {
                    String str = getString(R.string.sorryActive);
                    Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    tvPitchMax.setText(getString(R.string.minusString));
                    addX = 0.0;
                    cumX = 0.0;
                    pitchMax = 1;
                    mRenderer.setXAxisMin(0);
                    mRenderer.setXAxisMax(xAxis);
                    mDataSet.removeSeries(0);
                    XYSeries series1 = new XYSeries("Blue", 0);
                    series1.add(0, 0);
                    mDataSet.addSeries(series1);
                    mChartView = null;
                    LinearLayout aLLayout = findViewById(R.id.chart);
                    aLLayout.removeViewAt(0);
                    mChartCreate();
                }
                return true;
            //Export 選択時
            case R.id.menu_export:
                if (sensorOn) {
                    String str = getString(R.string.sorryActive4);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    // Without permission, the request is made and nothing is exported this time;
                    // the user picks Export again after granting.
                    if (isStoragePermissionGranted()) {
                        try {
                            int dataCount = mDataSet.getSeriesAt(0).getItemCount();
                            // Below 2 points only the seed point is present, so there is no
                            // measured data to save.
                            if (dataCount < 2) {
                                String str = getString(R.string.sorryActive5);
                                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                            } else {
                                @SuppressLint("SimpleDateFormat") SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                                // The first line is the start time. Then one "x,y" line follows
                                // per point, X as stored and Y rounded half-up to one decimal. A
                                // reading of 0.96 is written as 1.0, and the seed point gives
                                // "0.0,0.0".
                                StringBuilder textFile = new StringBuilder(dataFormat.format(startTime.getTime()) + "\n");
                                for (int i = 0; i < mDataSet.getSeriesAt(0).getItemCount(); i++) {
                                    BigDecimal bd = new BigDecimal(mDataSet.getSeriesAt(0).getY(i));
                                    BigDecimal bd1 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                                    textFile.append(mDataSet.getSeriesAt(0).getX(i)).append(",").append(bd1).append("\n");
                                }

                                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
                                // The name is "g_" plus the start time to the second. Exporting
                                // the same run twice writes the same file again, while a new Start
                                // gives a new name.
                                String saveText = "g_" + sdf1.format(startTime.getTime()) + ".csv"; // 保存するcsvファイル名

                                File dirSD = Environment.getExternalStorageDirectory();
                                savedFile = new File(dirSD.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS, saveText);

                                try {
                                    try (FileOutputStream outputStream = new FileOutputStream(savedFile)) {
                                        outputStream.write(textFile.toString().getBytes());
                                    }
                                    broadcastMediaScan(savedFile);
                                    // The dialog shows the full path and cannot be dismissed by
                                    // tapping outside. OK keeps the file, and Cancel deletes it
                                    // and confirms with a toast.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage(dirSD.getAbsolutePath()
                                            + "/"
                                            + Environment.DIRECTORY_DOWNLOADS
                                            + "/"
                                            + saveText
                                    ).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                                        savedFile.delete();
                                        String str = getString(R.string.isDeleted);
                                        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                                    }).show();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_LONG).show();
                                }

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            //Limits 選択時
            case R.id.menu_limit: {
                //ダイアログのレイアウト設定
                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_limit,null);
                //ダイアログ生成
                NumberPicker numberPicker1 = dialogView.findViewById(R.id.numberPicker0);
                // The three pickers form tens 0–1, ones 0–9 and tenths 0–9, so the limit ranges
                // from 0.0 to 19.9 in 0.1 steps.
                NumberPicker numberPicker2 = dialogView.findViewById(R.id.numberPicker1);
                NumberPicker numberPicker3 = dialogView.findViewById(R.id.numberPicker2);
                //1桁目設定
                numberPicker1.setMaxValue(1);
                numberPicker1.setMinValue(0);
                //2桁目設定
                numberPicker2.setMaxValue(9);
                numberPicker2.setMinValue(0);
                //3桁目設定
                numberPicker3.setMaxValue(9);
                numberPicker3.setMinValue(0);
                //各値取得
                numberPicker1.setValue((int) pitchLimit / 10);
                // Splits the current limit into those digits. For 12.5: (int)12.5 / 10 = 1, 12 %
                // 10 = 2, and (int)125 % 100 % 10 = 5. The cast binds before the division, so the
                // tens digit comes from the integer part.
                numberPicker2.setValue((int) pitchLimit % 10);
                numberPicker3.setValue(((int) (pitchLimit*10) % 100) % 10);

                //ダイアログに表示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //OKボタン
                builder.setView(dialogView)
                        .setTitle(getString(R.string.limitString))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setNegativeButton(getString(R.string.cancel), null);
                final AlertDialog dialog = builder.create();
                // Setting the buttons' click listeners once the dialog is shown replaces the
                // default dismiss-on-click, so each handler dismisses the dialog itself after its
                // work.
                dialog.setOnShowListener(dialog1 -> {
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    okButton.setOnClickListener(v -> {
                        //各int値を文字列へ
                        figures[0] = String.valueOf(numberPicker1.getValue());
                        figures[1] = String.valueOf(numberPicker2.getValue());
                        figures[2] = String.valueOf(numberPicker3.getValue());
                        //文字列の結合を行う。
                        String a = figures[0] + figures[1] + "." + figures[2];
                        // The digits are joined as text and parsed; "0", "2" and "5" give "02.5",
                        // which is 2.5.
                        pitchLimit = Float.parseFloat(a);

                        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("pitchLimit", pitchLimit);
                        // The field changes at once, so onSensorChanged uses the new limit on its
                        // next reading, while the preference is written in the background.
                        editor.apply();

                        mRenderer.setYAxisMin(0);
                        // The visible Y range becomes twice the new limit, e.g. 2.5 gives 0..5.
                        // The saved yAxis is unchanged, so the next launch uses it again.
                        mRenderer.setYAxisMax(pitchLimit * 2);
                        mChartView.repaint();
                        dialog.dismiss();
                    });
                    cancelButton.setOnClickListener(v -> dialog.dismiss());
                });
                dialog.show();
                return true;
            }
            //メーカー上限選択時
            case R.id.menu_maxRange:
                if (sensorOn){
                    Toast toast = Toast.makeText(this, getString(R.string.sorryActive3), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Takes the platform's maximum range in m/s², multiplies it by 3, divides by
                    // standard gravity 9.80665 to get G, and shows the result with one decimal.
                    double ref = accelerometerSensor.getMaximumRange() * 3 / 9.80665;
                    String appMessage = getString(R.string.rangeString) +
                            MessageFormat.format("{0,number,0.0} G", ref) +
                            getString(R.string.rangeDesc);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setTitle(getString(R.string.maxRange))
                            .setMessage(appMessage)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), null);

                    AlertDialog dialog1 = builder1.create();
                    dialog1.setOnShowListener(dialog -> {
                        Button okButton = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(v -> dialog1.dismiss());
                    });
                    dialog1.show();
                }
                return true;
            // Sound選択時
            case R.id.menu_mode:
                // The dialog starts from the current mode, so Cancel leaves alarmMode as it was.
                result_position = alarmMode;
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setSingleChoiceItems(alarmOptions, alarmMode, (dialog, which) -> result_position = which)
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            //OKならば結果を格納
                            alarmMode = result_position;

                            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("alarmMode", alarmMode);
                            editor.apply();

                            // On OK the recorded-clip player is rebuilt from the applied file, so
                            // choice 4 plays the latest applied clip. It stays null if that file
                            // is absent.
                            if (recordedPlayer != null) { recordedPlayer.release(); }
                            recordedPlayer = MediaPlayer.create(this, Uri.parse(fileIntRecPath));
                        })
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {})
                        .show();
                return true;
            //計測時間設定
            case R.id.menu_period:
                if (sensorOn) {
                    String str = getString(R.string.sorryActive2);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    //ダイアログのレイアウト設定
                    View dialogView1 = LayoutInflater.from(this).inflate(R.layout.dialog_time,null);
                    //ダイアログ生成
                    NumberPicker numberPicker4 = dialogView1.findViewById(R.id.numberPickerTime0);
                    // The digits read as mm:ss: minute tens 0–6, minute ones 0–9, second tens 0–5
                    // and a second ones digit fixed at 0, so entries move in 10 s steps.
                    NumberPicker numberPicker5 = dialogView1.findViewById(R.id.numberPickerTime1);
                    NumberPicker numberPicker6 = dialogView1.findViewById(R.id.numberPickerTime2);
                    NumberPicker numberPicker7 = dialogView1.findViewById(R.id.numberPickerTime3);
                    //1桁目設定
                    numberPicker4.setMaxValue(6);
                    numberPicker4.setMinValue(0);
                    //2桁目設定
                    numberPicker5.setMaxValue(9);
                    numberPicker5.setMinValue(0);
                    //3桁目設定
                    numberPicker6.setMaxValue(5);
                    numberPicker6.setMinValue(0);
                    //4桁目設定
                    numberPicker7.setMaxValue(0);
                    numberPicker7.setMinValue(0);
                    //各値取得
                    numberPicker4.setValue((int) xAxisLimit / 600);
                    // Splits the current length into those digits. For the default 60 s: 60 / 600
                    // = 0, 60 / 60 % 10 = 1, 60 % 60 / 10 = 0, shown as 01:00. 3600 is shown as
                    // 60:00.
                    numberPicker5.setValue((int) xAxisLimit / 60 % 10);
                    numberPicker6.setValue((int) xAxisLimit % 60 / 10);
                    numberPicker7.setValue(0);

                    //ダイアログに表示
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    //OKボタン
                    builder1.setView(dialogView1)
                            .setTitle(getString(R.string.measString))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), null)
                            .setNegativeButton(getString(R.string.cancel), null);
                    final AlertDialog dialog1 = builder1.create();
                    dialog1.setOnShowListener(dialog -> {
                        Button okButton = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button cancelButton = dialog1.getButton(AlertDialog.BUTTON_NEGATIVE);
                        okButton.setOnClickListener(v -> {
                            //各int値を文字列へ
                            figures[0] = String.valueOf(numberPicker4.getValue());
                            figures[1] = String.valueOf(numberPicker5.getValue());
                            figures[2] = String.valueOf(numberPicker6.getValue());
                            figures[3] = String.valueOf(numberPicker7.getValue());
                            //文字列の計算を行う。
                            String figuresMin = figures[0] + figures[1];
                            String figuresSec = figures[2] + figures[3];
                            // Minutes and seconds are parsed separately; "01" and "30" give 1 × 60
                            // + 30 = 90 s. The largest entry, 69:50, gives 4190 and is lowered to
                            // 3600, and 00:00 is raised to 10.
                            xAxisLimit = Float.parseFloat(figuresMin) * 60 + Float.parseFloat(figuresSec);
                            // Clamped to 10..3600 before saving, so onCreate reads back a value
                            // within range.
                            if (xAxisLimit > 3600) { xAxisLimit = 3600; }
                            if (xAxisLimit < 10) { xAxisLimit = 10; }

                            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("xAxisLimit", xAxisLimit);
                            editor.apply();

                            dialog1.dismiss();
                        });
                        cancelButton.setOnClickListener(v -> dialog1.dismiss());
                    });
                    dialog1.show();
                }
                return true;
            //レコーダー設定
            case R.id.menu_record:
                if (sensorOn) {
                    String str = getString(R.string.sorryActive6);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    // Without permission, the request is made and the dialog does not open this
                    // time.
                    if (isRecordPermissionGranted()) {
                        //ダイアログのレイアウト設定
                        View dialogView2 = LayoutInflater.from(this).inflate(R.layout.dialog_record, null);
                        //ダイアログ生成
                        Button recBtn = dialogView2.findViewById(R.id.recBtn);
                        Button playBtn = dialogView2.findViewById(R.id.playBtn);
                        Button stopBtn = dialogView2.findViewById(R.id.stopBtn);
                        Button saveBtn = dialogView2.findViewById(R.id.saveBtn);
                        Button loadBtn = dialogView2.findViewById(R.id.loadBtn);
                        Button applyBtn = dialogView2.findViewById(R.id.applyBtn);

                        // Each opening starts in the idle state.
                        mediaFlag = 0;

                        // Opening copies the applied clip over the working clip, so playback and
                        // Save start from what the alarm currently uses. Without an applied clip,
                        // the working clip is left as it is.
                        File afterIntRecFile = new File(fileIntRecPath);
                        final File beforeIntRecFile = new File(testIntRecPath);

                        if (afterIntRecFile.exists()) {
                            copy(afterIntRecFile, beforeIntRecFile);
                            MediaScannerConnection.scanFile(this, new String[]{beforeIntRecFile.toString()}, null, null);
                        }

                        // Save copies the working clip into private storage as TT_<name>.wav,
                        // overwriting a file of that name. The name field starts as the current
                        // date and time.
                        saveBtn.setOnClickListener(v -> {
                            if (isStoragePermissionGranted()) {
                                //ダイアログのレイアウト設定
                                View dialogView3 = LayoutInflater.from(this).inflate(R.layout.dialog_file_name,null);
                                //ダイアログ生成
                                final EditText file_send_edit = dialogView3.findViewById(R.id.file_send_send_edit);
                                file_send_edit.setText(DateFormat.format("yyyy_MM_dd_kkmm", Calendar.getInstance()));
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                                //OKボタン
                                builder3.setTitle(getString(R.string.fileNameString))
                                        .setCancelable(false)
                                        .setView(dialogView3)
                                        .setPositiveButton(getString(R.string.saveString), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // An empty name closes the dialog without saving.
                                                if (!file_send_edit.getText().toString().equals("")) {
                                                    String saveIntText = "TT_" + file_send_edit.getText().toString() + ".wav"; // 保存するwavファイル名
                                                    File saveIntRecFile = new File(getFilesDir().getPath() + "/" + saveIntText);
                                                    File testFile = new File(testIntRecPath);
                                                    if (testFile.exists()) {
                                                        copy(beforeIntRecFile, saveIntRecFile);
                                                    } else {
                                                        Toast toast = Toast.makeText(MainActivity.this, getString(R.string.noFileString), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .show();
                            }
                        });
                        // Load lists only regular files whose names start with "TT_" and end with
                        // ".wav". The working and applied clips have no underscore after "TT", so
                        // they never appear.
                        loadBtn.setOnClickListener(v -> {
                            if (isStoragePermissionGranted()) {
                                String path = getFilesDir().getPath();
                                File observe = new File(path);
                                int file_count = 0;
                                File[] files_and_folders = observe.listFiles();
                                if (files_and_folders != null) {
                                    for (File files_and_folder : files_and_folders) {
                                        if (files_and_folder.isFile() && files_and_folder.getName().endsWith(".wav") && files_and_folder.getName().startsWith("TT_")) {
                                            file_count++;
                                        }
                                    }
                                    if (file_count <= 0) {
                                        Toast toast = Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else {
                                        // A second pass fills an array sized by the first count,
                                        // in the same order listFiles returned.
                                        String[] file_name = new String[file_count];
                                        int j = 0;
                                        for (File files_and_folder : files_and_folders) {
                                            if (files_and_folder.isFile() && files_and_folder.getName().endsWith(".wav") && files_and_folder.getName().startsWith("TT_")) {
                                                // Strips the three-character prefix and
                                                // four-character extension, so "TT_kick.wav" is
                                                // shown as "kick"; Load and Delete rebuild the full
                                                // name from the shown text.
                                                file_name[j] = files_and_folder.getName().substring(3, files_and_folder.getName().length() - 4);
                                                j++;
                                            }
                                        }
                                        //ダイアログのレイアウト設定
                                        View dialogView4 = LayoutInflater.from(this).inflate(R.layout.dialog_file_open,null);
                                        //ダイアログ生成
                                        final Spinner spinner = dialogView4.findViewById(R.id.spinner2);
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, file_name);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner.setAdapter(adapter);
                                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                                        alertDialog.setTitle(getString(R.string.selectFile))
                                                .setCancelable(false)
                                                .setView(dialogView4)
                                                .setPositiveButton(getString(R.string.loadString), (dialog, which) -> {
                                                    // Load copies the chosen clip over the working clip
                                                    // only. Apply is still needed before the alarm uses
                                                    // it. A file removed since the listing gives a toast
                                                    // instead.
                                                    String datFile = "TT_" + spinner.getSelectedItem().toString() + ".wav";
                                                    File loadFile = new File(getFilesDir().getPath() + "/" + datFile);
                                                    File testFile = new File(testIntRecPath);
                                                    if (loadFile.exists()) {
                                                        copy(loadFile, testFile);
                                                    } else {
                                                        Toast toast = Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    }
                                                })
                                                .setNeutralButton(getString(R.string.deleteString), (dialog, which) -> {
                                                    // Delete asks once more, then removes the saved file
                                                    // and asks the media scanner to rescan its path.
                                                    AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
                                                    alertDialog1.setTitle(R.string.deleteAsk)
                                                            .setCancelable(false)
                                                            .setMessage(spinner.getSelectedItem().toString())
                                                            .setPositiveButton(getString(R.string.ok), (dialog1, which1) -> {
                                                                String datFile = "TT_" + spinner.getSelectedItem().toString() + ".wav";
                                                                File targetFile = new File(getFilesDir().getPath() + "/" + datFile);
                                                                targetFile.delete();
                                                                MediaScannerConnection.scanFile(this, new String[]{targetFile.toString()}, null, null);
                                                            })
                                                            .setNegativeButton(getString(R.string.cancel), (dialog1, which1) -> {})
                                                            .show();
                                                })
                                                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {})
                                                .show();
                                    }
                                } else {
                                    Toast toast = Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });
                        // The delayed runnable caps recording at one second. Stop can end it
                        // sooner and cancels it, so it cannot cut short the next recording.
                        recBtn.setOnClickListener(v -> {
                            // While recording, every button except Stop is disabled until the
                            // recording ends, so no playback or copy touches the working clip as
                            // it is written.
                            if (mediaFlag == 0) {
                                mediaFlag = 1;
                                recBtn.setTextColor(getResources().getColor(R.color.colorRed));
                                recBtn.setEnabled(false);
                                playBtn.setEnabled(false);
                                stopBtn.setEnabled(true);
                                loadBtn.setEnabled(false);
                                saveBtn.setEnabled(false);
                                applyBtn.setEnabled(false);
                                tStartRecord();
                                // 1秒後に録音を自動停止
                                handler.postAtTime(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs one second after Record unless Stop cancels it
                                        // first. It stops the recorder and returns the dialog to
                                        // idle with all buttons enabled.
                                        tStopRecord();
                                        mediaFlag = 0;
                                        recBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                                        recBtn.setEnabled(true);
                                        playBtn.setEnabled(true);
                                        stopBtn.setEnabled(true);
                                        loadBtn.setEnabled(true);
                                        saveBtn.setEnabled(true);
                                        applyBtn.setEnabled(true);
                                    }
                                }, recBtn, SystemClock.uptimeMillis() + 1000);
                            }
                        });
                        playBtn.setOnClickListener(v -> {
                            // Ignored while recording. Any earlier playback player is released
                            // first, so only one exists at a time.
                            if (mediaFlag != 1) {
                                tStopPlay();
                                File outputFile = new File(testIntRecPath);
                                if (outputFile.exists()) {
                                    mediaFlag = 2;
                                    recBtn.setEnabled(false);
                                    playBtn.setEnabled(false);
                                    stopBtn.setEnabled(true);
                                    loadBtn.setEnabled(false);
                                    saveBtn.setEnabled(false);
                                    applyBtn.setEnabled(false);
                                    try {
                                        // A fresh player is prepared synchronously from the
                                        // working clip. If setDataSource or prepare throws, the
                                        // error is printed and the dialog stays in the playing
                                        // state until Stop returns it to idle.
                                        mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setDataSource(testIntRecPath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                        // When playback ends by itself, the buttons return to
                                        // idle. The player is kept until the next Play or Stop
                                        // releases it.
                                        mediaPlayer.setOnCompletionListener(player -> {
                                            mediaFlag = 0;
                                            recBtn.setEnabled(true);
                                            playBtn.setEnabled(true);
                                            stopBtn.setEnabled(true);
                                            loadBtn.setEnabled(true);
                                            saveBtn.setEnabled(true);
                                            applyBtn.setEnabled(true);
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        stopBtn.setOnClickListener(v -> {
                            if (mediaFlag == 1) {
                                // recBtn is the token the auto-stop was posted with, so this
                                // removes only that pending runnable before the recorder is
                                // stopped early.
                                handler.removeCallbacksAndMessages(recBtn);
                                tStopRecord();
                                mediaFlag = 0;
                                recBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                                recBtn.setEnabled(true);
                                playBtn.setEnabled(true);
                                stopBtn.setEnabled(true);
                                loadBtn.setEnabled(true);
                                saveBtn.setEnabled(true);
                                applyBtn.setEnabled(true);
                            } else if (mediaFlag == 2) {
                                tStopPlay();
                                mediaFlag = 0;
                                recBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                                recBtn.setEnabled(true);
                                playBtn.setEnabled(true);
                                stopBtn.setEnabled(true);
                                loadBtn.setEnabled(true);
                                saveBtn.setEnabled(true);
                                applyBtn.setEnabled(true);
                            }
                        });
                        // Apply copies the working clip over the applied file and rebuilds
                        // recordedPlayer, so alarm choice 4 plays the new clip from its next
                        // trigger on.
                        applyBtn.setOnClickListener(v -> {
                            File testFile = new File(testIntRecPath);
                            File appliedFile = new File(fileIntRecPath);
                            if (testFile.exists()) {
                                copy(testFile, appliedFile);
                                if (recordedPlayer != null) { recordedPlayer.release(); }
                                recordedPlayer = MediaPlayer.create(this, Uri.parse(fileIntRecPath));
                            } else {
                                Toast toast = Toast.makeText(this, getString(R.string.noFileString), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                        //閉じるボタン
                        builder2.setView(dialogView2)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.closeString), null);
                        final AlertDialog dialog2 = builder2.create();
                        dialog2.setOnShowListener(dialog4 -> {
                            // Close is wired once the dialog is shown, like the other dialogs, and
                            // the dialog cannot be dismissed by tapping outside it.
                            Button closeButton = dialog2.getButton(AlertDialog.BUTTON_NEGATIVE);
                            closeButton.setOnClickListener(v -> dialog2.dismiss());
                        });
                        dialog2.show();
                    }
                }
                return true;
            case R.id.menu_screen:
                if (sensorOn) {
                    String str = getString(R.string.sorryActive2);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    // Run mode is only stored here; it takes effect at the next Start press.
                    result_position = backLight;
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setSingleChoiceItems(backLightOptions, backLight, (dialog, which) -> result_position = which)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                backLight = result_position;

                                SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("backLight", backLight);
                                editor.apply();
                            })
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {})
                            .show();
                }
                return true;
            case R.id.menu_textSize:
                //ダイアログのレイアウト設定
                if (sensorOn) {
                    String str = getString(R.string.sorryActive2);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    // The picker runs from 1 to 50 and starts at the current size. OK saves the
                    // size and applies it to every text element of the renderer at once.
                    View dialogView4 = LayoutInflater.from(this).inflate(R.layout.dialog_text,null);
                    //ダイアログ生成
                    NumberPicker numberPicker11 = dialogView4.findViewById(R.id.numberPickerTextSize);
                    //1桁目設定
                    numberPicker11.setMaxValue(50);
                    numberPicker11.setMinValue(1);
                    //各値取得
                    numberPicker11.setValue(chartTextSize);

                    //ダイアログに表示
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                    //OKボタン
                    builder4.setView(dialogView4)
                            .setTitle(getString(R.string.textSizeString))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), null)
                            .setNegativeButton(getString(R.string.cancel), null);
                    final AlertDialog dialog4 = builder4.create();
                    dialog4.setOnShowListener(dialog5 -> {
                        Button okButton = dialog4.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button cancelButton = dialog4.getButton(AlertDialog.BUTTON_NEGATIVE);
                        okButton.setOnClickListener(v -> {
                            chartTextSize = numberPicker11.getValue();

                            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("chartTextSize", chartTextSize);
                            editor.apply();

                            mRenderer.setAxisTitleTextSize(chartTextSize);         // 各軸のタイトルのテキストサイズ
                            mRenderer.setChartTitleTextSize(chartTextSize);        // グラフタイトルのテキストサイズ
                            mRenderer.setLabelsTextSize(chartTextSize);            // スケールラベルのテキストサイズ
                            mRenderer.setLegendTextSize(chartTextSize);            // 凡例のテキストサイズ
                            mChartView.repaint();
                            dialog4.dismiss();
                        });
                        cancelButton.setOnClickListener(v -> dialog4.dismiss());
                    });
                    dialog4.show();
                }

                return true;
            case R.id.menu_tips:
                if (sensorOn) {
                    Toast toast = Toast.makeText(this, getString(R.string.sorryActive3), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                    builder4.setTitle(getString(R.string.tipsString))
                            .setMessage(getString(R.string.tipsStory))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), null);

                    AlertDialog dialog6 = builder4.create();
                    dialog6.setOnShowListener(dialog -> {
                        Button okButton = dialog6.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(v -> dialog6.dismiss());
                    });
                    dialog6.show();
                }
                return true;
            case R.id.menu_xaxis:
                if (sensorOn ) {
                    String str = getString(R.string.sorryActive2);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    // OK saves the choice, maps it to a width and half-width, and then clears the
                    // chart as Clear does, so the new window starts at 0.
                    result_position = xAxisSelect;
                    // ダイアログ生成
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setSingleChoiceItems(xAxisOptions, xAxisSelect, (dialog, which) -> result_position = which)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                //OKならば結果を格納
                                xAxisSelect = result_position;

                                SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("xAxisSelect", xAxisSelect);
                                editor.apply();

                                switch (xAxisSelect){
                                    case 0:
                                        xAxis = 60;
                                        xAxisHalf = 30;
                                        break;
                                    case 1:
                                        xAxis = 20;
                                        xAxisHalf = 10;
                                        break;
                                    case 2:
                                        xAxis = 10;
                                        xAxisHalf = 5;
                                        break;
                                }
                                // The reset works as Clear does: time and window go back to
                                // 0..xAxis, the maximum goes to 1, and a new series seeded at (0,
                                // 0) gets a rebuilt chart view.
                                addX = 0.0;
                                cumX = 0.0;
                                pitchMax = 1;
                                mRenderer.setXAxisMin(0);
                                mRenderer.setXAxisMax(xAxis);
                                mDataSet.removeSeries(0);
                                XYSeries series1 = new XYSeries("Blue", 0);
                                series1.add(0, 0);
                                mDataSet.addSeries(series1);
                                mChartView = null;
                                LinearLayout aLLayout = findViewById(R.id.chart);
                                aLLayout.removeViewAt(0);
                                mChartCreate();
                            })
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {})
                            .show();
                }
                return true;
            case R.id.menu_yaxis: {
                //ダイアログのレイアウト設定
                View dialogView10 = LayoutInflater.from(this).inflate(R.layout.dialog_limit,null);
                //ダイアログ生成
                NumberPicker numberPicker10a = dialogView10.findViewById(R.id.numberPicker0);
                NumberPicker numberPicker10b = dialogView10.findViewById(R.id.numberPicker1);
                NumberPicker numberPicker10c = dialogView10.findViewById(R.id.numberPicker2);
                //1桁目設定
                numberPicker10a.setMaxValue(1);
                numberPicker10a.setMinValue(0);
                //2桁目設定
                numberPicker10b.setMaxValue(9);
                numberPicker10b.setMinValue(0);
                //3桁目設定
                numberPicker10c.setMaxValue(9);
                numberPicker10c.setMinValue(0);
                //各値取得
                numberPicker10a.setValue((int) yAxis / 10);
                // Same digit split as the limit dialog, applied to yAxis; the default 4.0 gives 0,
                // 4 and 0. This dialog uses the limit layout and its 0.0 to 19.9 range.
                numberPicker10b.setValue((int) yAxis % 10);
                numberPicker10c.setValue(((int) (yAxis*10) % 100) % 10);

                //ダイアログに表示
                AlertDialog.Builder builder10 = new AlertDialog.Builder(this);
                //OKボタン
                builder10.setView(dialogView10)
                        .setTitle(getString(R.string.yaxisString))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setNegativeButton(getString(R.string.cancel), null);
                final AlertDialog dialog10 = builder10.create();
                dialog10.setOnShowListener(dialog12 -> {
                    Button okButton = dialog10.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button cancelButton = dialog10.getButton(AlertDialog.BUTTON_NEGATIVE);
                    okButton.setOnClickListener(v -> {
                        //各int値を文字列へ
                        figures[3] = String.valueOf(numberPicker10a.getValue());
                        // Uses slots 3 to 5 of figures, and the period dialog also writes slot 3;
                        // each handler fills its own slots just before reading them.
                        figures[4] = String.valueOf(numberPicker10b.getValue());
                        figures[5] = String.valueOf(numberPicker10c.getValue());
                        //文字列の結合を行う。
                        String a = figures[3] + figures[4] + "." + figures[5];
                        // "1", "0" and "5" give "10.5", so the Y axis runs from 0 to 10.5 G.
                        yAxis = Float.parseFloat(a);

                        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("yAxis", yAxis);
                        editor.apply();

                        mRenderer.setYAxisMin(0);
                        // Unlike the limit dialog, this saves the value as yAxis, so it also
                        // applies on the next launch.
                        mRenderer.setYAxisMax(yAxis);
                        mChartView.repaint();
                        dialog10.dismiss();
                    });
                    cancelButton.setOnClickListener(v -> dialog10.dismiss());
                });
                dialog10.show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a line-chart view over the current dataset and renderer and adds it to fill the chart
     * layout. Reset paths remove only the layout's first child, so any earlier view must be
     * removed before this is called again.
     */
    protected void mChartCreate(){
        LinearLayout aLLayout = findViewById(R.id.chart);
        // The view draws from the shared dataset and renderer, so the renderer changes made by the
        // axis and text-size dialogs appear on the next repaint.
        mChartView = ChartFactory.getLineChartView(this, mDataSet, mRenderer);
        // チャートのクリック処理
        mChartView.setOnClickListener(v -> { });

        // チャートのタッチ処理
        mChartView.setOnTouchListener((v, event) -> false);

        aLLayout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts a recording into the working clip. The recorder fires a periodic callback each time a
     * buffer's worth of frames has been captured, and that callback reads those samples and passes
     * them to the wave writer.
     */
    private void tStartRecord(){
        wavFile = new MyWaveFile();
        wavFile.createFile(testIntRecPath);
        // Minimum buffer in bytes for 44100 Hz mono 16-bit input; the same size is passed to the
        // recorder.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Each 16-bit sample takes two bytes, so half the byte count holds one full buffer of
        // samples; in mono, one frame is one sample.
        buffer = new short[bufferSize / 2];
        audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                audioRecord.read(buffer, 0, bufferSize / 2); // Fill buffer
                wavFile.addBigEndianData(buffer);
            }

            @Override
            public void onMarkerReached(AudioRecord recorder) {
            }
        });
        // Period in frames: bufferSize / 2 mono 16-bit frames equal bufferSize bytes, one full
        // buffer, which matches the size of each read.
        audioRecord.setPositionNotificationPeriod(bufferSize / 2);
        audioRecord.startRecording();
        audioRecord.read(buffer, 0, bufferSize / 2); // Prime the pump
    }

    final void tStopRecord() {
        if (audioRecord != null) {
            // The listener is cleared before stop and release so no periodic callback reads from a
            // released recorder. The null check makes a call with no recorder do nothing.
            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Stops, resets and releases the playback player if one exists and clears the field, so Play
     * can create a new one.
     */
    private void tStopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Copies src to dst through file channels, overwriting dst. It returns false and deletes any
     * partial dst when opening or copying throws.
     */
    public boolean copy(File src, File dst) {
        boolean isSuccessful = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);

            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();

            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so the loop adds what each call
                // moved until position reaches the source size. For an empty source the loop never
                // runs and dst is left empty.
                position += inChannel.transferTo(position, inChannel.size(), outChannel);
            }
        } catch (FileNotFoundException e) {
            isSuccessful = false;
            e.printStackTrace();
        } catch (IOException e) {
            isSuccessful = false;
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                    if (null != fos) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!isSuccessful && dst.exists()) {
                dst.delete();
            }
        }
        return isSuccessful;
    }

    /**
     * Returns true when recording is allowed. On Android 6 and later without the permission, it
     * requests it with code 2 and returns false, so the caller skips its action this time.
     */
    public boolean isRecordPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Works the same way for writing external storage, with request code 1, which
     * onRequestPermissionsResult maps to its first message.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    //バックグラウンド通知処理
    private void sendNotification() {
        // Posts an ongoing notice for background mode on versions before Android 8. Tapping it
        // reopens this activity with a "notification" extra.
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知クリック時に起動するインテントを作成
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // 起動するインテントに付加情報としてNotificationを起動したことを知らせる
        notificationIntent.putExtra("notification", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_ONE_SHOT lets the intent be used once, and FLAG_UPDATE_CURRENT gives an existing
        // matching intent these extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true) // 通知をクリック時に自動的に消去する
                .setSmallIcon(R.drawable.notiiconsmall)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.notiiconlarge))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.runBack))
                .setOngoing(true);

        builder.setContentIntent(contentIntent);
        // Posted under MY_NOTIFICATION_ID, the id onCreate cancels when the app is opened again.
        manager.notify(MY_NOTIFICATION_ID, builder.build());
    }

    /**
     * Asks the media scanner to index the exported CSV so it appears in the device's media store.
     */
    private void broadcastMediaScan(File file){
        // アンドロイドのデータベースへ登録
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Makes the hardware volume keys adjust the music stream while this activity is in front. It
     * also gets the sensor service that onResume, onPause and the range dialog use.
     */
    protected void initSensor() {
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * Turns each accelerometer reading into the length of its x, y, z vector in G, shows it, and
     * then checks the alarm.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // TYPE_ACCELEROMETERの変化をトラップ
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The vector length is divided by standard gravity 9.80665. A phone at rest reading
            // (0, 0, 9.81) gives about 1.0 G; (3, 4, 12) gives √169 = 13 m/s², about 1.33 G, shown
            // as "1.3 G".
            double xSquared = Math.pow(event.values[0], 2);
            double ySquared = Math.pow(event.values[1], 2);
            double zSquared = Math.pow(event.values[2], 2);
            double ref = Math.sqrt(xSquared + ySquared + zSquared);
            pitch = (float)(ref/9.80665);
            // The live reading updates on every event, whether or not a measurement is running.
            pitchText.setText(MessageFormat.format("{0,number,0.0} G", pitch));
        }
        // This check sits outside the type check and uses the last stored pitch. Each sound
        // is started only if it is not already playing, so a burst of readings over the limit
        // plays it once instead of restarting it.
        if (sensorOn && pitch > pitchLimit){
            // alarmMode picks the player: 0 to 2 the bundled sounds and 4 the applied clip if its
            // player exists. Mode 3 has no case, so nothing sounds.
            switch (alarmMode) {
                case 0:
                    if (!popPlayer.isPlaying()) { popPlayer.start(); }
                    break;
                case 1:
                    if (!lightsaberPlayer.isPlaying()) { lightsaberPlayer.start(); }
                    break;
                case 2:
                    if (!beamPlayer.isPlaying()) { beamPlayer.start(); }
                    break;
                case 4:
                    if (recordedPlayer != null) {
                        if (!recordedPlayer.isPlaying()) {recordedPlayer.start(); }
                    }
                    break;
            }
        }
    }

    // 精度が変更されたときもトラップできる
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
