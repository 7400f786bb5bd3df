/*
 * Drives the camera screen through Robolectric with synthetic OpenCV frames and checks what it
 * draws by counting exact-colour pixels. Each test writes settings into the default shared
 * preferences, launches the activity, then pushes 640x480 RGBA frames of filled green or black
 * discs through the camera view and light-sensor readings through the shadow sensor manager. The
 * colour constants, the disc rectangles and the helpers launch, frame, deliver, count, sense and
 * label are shared by every test. Settings persist across launches within a test, because launch
 * only writes the keys it is given.
 */
package jp.gr.java_conf.kaguya.AvocadoChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AcActivityTest {
    // Colours as AcActivity draws them into the RGBA frame (alpha 0), and the overlays' (alpha 255).
    static final double[] BOX = {0, 255, 0, 0}, BIG_TEXT = {0, 10, 200, 0}, SMALL_TEXT = {200, 100, 0, 0},
            OVER_RANGE = {200, 0, 0, 0}, BLACK = {0, 0, 0, 255},
            MOREDAY = {0, 110, 0, 255}, TWODAY = {150, 220, 0, 255}, SOON = {255, 210, 0, 255},
            NOW = {160, 60, 200, 255}, HURRY = {255, 120, 0, 255}, OVERDUE = {120, 60, 20, 255};
    /**
     * Background with no green and little blue, so a green disc is the only thing for the
     * thresholding to pick up.
     */
    static final double[] DARK = {0, 0, 40, 255};
    /**
     * Discs are drawn at x 160 and 480, y 240 with radius 100, spanning x 60..260 and 380..580.
     * LEFT (x 40..280, y 120..360) and RIGHT (x 360..600) each enclose one disc with a 20-pixel
     * margin.
     */
    static final Rect LEFT = new Rect(40, 120, 240, 240), RIGHT = new Rect(360, 120, 240, 240),
            WHOLE = new Rect(0, 0, 640, 480);

    SharedPreferences prefs;
    SensorManager sensors;
    Sensor light;
    ActivityController<AcActivity> controller;

    @Before
    public void setUp() {
        // Loads the native OpenCV library so that Mat and Imgproc calls work on the JVM.
        OpenCVLoader.initDebug();
        Context app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A light sensor with a 5000 lux maximum is registered, so the activity finds one to
        // listen to and a reading of 5000 is at full range.
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setMaximumRange(5000);
        shadowOf(sensors).addSensor(light);
    }

    /** Stores the key/value pairs as the settings screen does, then opens the camera screen. */
    AcActivity launch(String... keyValues) {
        SharedPreferences.Editor editor = prefs.edit();
        // Arguments are read as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        // Committed before the activity is built, so its onCreate reads these values.
        editor.commit();
        controller = Robolectric.buildActivity(AcActivity.class).setup();
        // Runs anything posted to the main looper during setup before frames are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A 640x480 RGBA frame with a disc of radius 100 in the given colour at each x. */
    static Mat frame(double[] background, double[] disc, int... xs) {
        Mat m = new Mat(480, 640, CvType.CV_8UC4, new Scalar(background));
        for (int x : xs) {
            // Thickness -1 fills the circle.
            Imgproc.circle(m, new Point(x, 240), 100, new Scalar(disc), -1);
        }
        return m;
    }

    static double[] green(double level) {
        return new double[] {0, level, 0, 255};
    }

    /** Hands the frame to the camera view, as the camera does, and returns what was drawn. */
    static Mat deliver(AcActivity activity, Mat frame) {
        // The view returns the listener's drawn frame, or null while the camera is stopped.
        return ((CameraBridgeViewBase) activity.findViewById(R.id.ac_activity_surface_view)).deliverFrame(frame);
    }

    static int count(Mat m, Rect area, double[] rgba) {
        Mat mask = new Mat();
        // Equal lower and upper bounds match only pixels of exactly this colour, and only inside
        // the given area.
        Core.inRange(m.submat(area), new Scalar(rgba), new Scalar(rgba), mask);
        return Core.countNonZero(mask);
    }

    void sense(float lux) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {lux}).build());
    }

    /** The colour of the one day label drawn on a frame with a disc of this green level at the centre. */
    double[] label(AcActivity activity, double greenLevel) {
        Mat out = deliver(activity, frame(DARK, green(greenLevel), 320));
        boolean big = count(out, WHOLE, BIG_TEXT) > 0, small = count(out, WHOLE, SMALL_TEXT) > 0;
        // Exactly one of the two text colours must appear; per the worked cases below, a positive
        // day estimate gives BIG_TEXT and a negative one gives SMALL_TEXT.
        assertTrue(big != small);
        return big ? BIG_TEXT : SMALL_TEXT;
    }

    @Test
    public void startLabelsEachDiscWithABoxAndItsDays() {
        Mat out = deliver(launch(), frame(DARK, green(250), 160, 480));
        assertEquals(640, out.cols());
        for (Rect disc : new Rect[] {LEFT, RIGHT}) {
            assertTrue(count(out, disc, BOX) > 500);
            assertTrue(count(out, disc, BIG_TEXT) > 500);
        }
    }

    @Test
    public void imageModePastesTheOverlayOfEachDayBandLeavingItsBlackOut() {
        AcActivity activity = launch("MyPref8", "l");
        double[] greens = {79, 49, 34, 26, 21, 16, 8};
        // Greens fall and the expected overlay moves from the most-days band to the overdue band;
        // green 26 and 21 both land in NOW.
        double[][] overlays = {MOREDAY, TWODAY, SOON, NOW, NOW, HURRY, OVERDUE};
        for (int i = 0; i < greens.length; i++) {
            Mat out = deliver(activity, frame(DARK, green(greens[i]), 320));
            assertTrue(count(out, WHOLE, overlays[i]) > 50000);
            // No pure black means the overlay's black pixels are masked out rather than pasted.
            assertEquals(0, count(out, WHOLE, BLACK));
            // In image mode no day text is drawn at all.
            assertEquals(0, count(out, WHOLE, BIG_TEXT) + count(out, WHOLE, SMALL_TEXT));
        }
    }

    @Test
    public void landscapeTurnsTheFrameBackAndLabelsEachDisc() {
        Mat out = deliver(launch("MyPref6", "l"), frame(DARK, green(250), 160, 480));
        assertEquals(640, out.cols());
        assertEquals(480, out.rows());
        for (Rect disc : new Rect[] {LEFT, RIGHT}) {
            assertTrue(count(out, disc, BOX) > 500);
        }
    }

    @Test
    public void temperatureChoosesTheDayConstants() {
        // Green 49 reads as 70 under the default calibration: 1.9, 0.9 and 2.6 days.
        String[] temperatures = {"c", "r", "l"};
        // Same order as the temperature values: "c" gives TWODAY, "r" SOON and "l" MOREDAY for the
        // same green.
        double[][] overlays = {TWODAY, SOON, MOREDAY};
        for (int i = 0; i < 3; i++) {
            Mat out = deliver(launch("MyPref2", temperatures[i], "MyPref8", "l"), frame(DARK, green(49), 320));
            assertTrue(count(out, WHOLE, overlays[i]) > 50000);
        }
    }

    @Test
    public void backgroundChoosesTheChannelToThreshold() {
        Mat greenOnBlack = frame(new double[] {0, 0, 0, 255}, green(200), 160, 480);
        Mat blackOnBlue = frame(new double[] {0, 0, 200, 255}, new double[] {0, 0, 0, 255}, 160, 480);
        for (String background : new String[] {"c", "r", "l"}) {
            AcActivity activity = launch("MyPref3", background);
            // Only "r" finds green discs on black; "c" and "l" find black discs on a blue
            // background instead.
            boolean green = background.equals("r");
            // Each delivery gets a fresh copy, so nothing drawn on one pass stays in the shared
            // frame for the next.
            Mat found = deliver(activity, (green ? greenOnBlack : blackOnBlue).clone());
            Mat missed = deliver(activity, (green ? blackOnBlue : greenOnBlack).clone());
            assertTrue(count(found, LEFT, BOX) > 500 && count(found, RIGHT, BOX) > 500);
            assertEquals(0, count(missed, WHOLE, BOX));
        }
    }

    @Test
    public void speedChoosesTheFrameDelay() {
        String[] speeds = {"r", "c", "l"};
        // Expected minimum delay in milliseconds for "r", "c" and "l"; the check allows up to 250
        // ms beyond it.
        long[] delays = {0, 250, 500};
        for (int i = 0; i < 3; i++) {
            AcActivity activity = launch("MyPref5", speeds[i]);
            long start = System.nanoTime();
            deliver(activity, frame(DARK, green(250), 320));
            long millis = (System.nanoTime() - start) / 1000000;
            assertTrue(millis >= delays[i] && millis < delays[i] + 250);
        }
    }

    @Test
    public void autoCalibrationStoresReadingsUpTo1500LuxUsesTheLiveOneAndFlagsOverRange() {
        AcActivity activity = launch();
        // Green 60 with no reading yet (taken as 15 lux) is 2.5 days; at 750 lux it is -1.2 days.
        assertEquals(BIG_TEXT, label(activity, 60));
        sense(750);
        // The stored calibration is the reading divided by 15: 750 lux gives 50, and 1500 gives
        // 100.
        assertEquals(50, prefs.getInt("MyPref4", -1));
        assertEquals(SMALL_TEXT, label(activity, 60));
        sense(1500);
        assertEquals(100, prefs.getInt("MyPref4", -1));
        sense(1501);
        // 1501 lux is past the stored range, so the value stays 100, and no over-range mark
        // appears yet.
        assertEquals(100, prefs.getInt("MyPref4", -1));
        assertEquals(0, count(deliver(activity, frame(DARK, green(60), 320)), WHOLE, OVER_RANGE));
        sense(5000);
        // At the sensor's 5000 lux maximum, over-range colour appears in the top 60 rows.
        assertTrue(count(deliver(activity, frame(DARK, green(60), 320)), new Rect(0, 0, 640, 60), OVER_RANGE) > 500);
    }

    @Test
    public void manualCalibrationUsesTheStoredValue() {
        prefs.edit().putInt("MyPref4", 1).commit();
        // With MyPref7 set to "r" the stored value is used, and sensor readings no longer
        // overwrite it.
        AcActivity activity = launch("MyPref7", "r");
        sense(750);
        assertEquals(1, prefs.getInt("MyPref4", -1));
        // A stored 1 reads as 15 lux, so green 60 gives the same positive estimate as having no
        // reading.
        assertEquals(BIG_TEXT, label(activity, 60));
        prefs.edit().putInt("MyPref4", 50).commit();
        // This launch keeps MyPref7 at "r" from before, so the stored 50 (750 lux) turns the
        // estimate negative.
        assertEquals(SMALL_TEXT, label(launch(), 60));
    }

    @Test
    public void estimateLabelsByItsSignAndReadsHighGreenLinearly() {
        // Green 21 is -0.2 days under the default calibration.
        assertEquals(SMALL_TEXT, label(launch(), 21));
        // At 1500 lux the quadratic has no root for green 250; the linear branch gives 10.7 days.
        prefs.edit().putInt("MyPref4", 100).commit();
        assertEquals(BIG_TEXT, label(launch("MyPref7", "r"), 250));
    }

    @Test
    public void pasteClipsAtEachEdgeAndDrawsNothingPastIt() {
        // paste is called on a bare instance with no lifecycle run.
        AcActivity activity = new AcActivity();
        int[][] places = {{-30, -30}, {80, 90}, {100, 0}, {0, 100}, {-60, 0}, {0, -60}};
        // A 50x50 patch at (-30,-30) keeps 20x20 = 400 pixels inside the 100x100 target, and at
        // (80,90) keeps 20x10 = 200. The other four places lie wholly outside it.
        int[] painted = {400, 200, 0, 0, 0, 0};
        for (int i = 0; i < places.length; i++) {
            Mat dst = Mat.zeros(100, 100, CvType.CV_8UC1);
            activity.paste(dst, new Mat(10, 10, CvType.CV_8UC1, new Scalar(7)),
                    new Mat(10, 10, CvType.CV_8UC1, new Scalar(255)), places[i][0], places[i][1], 50, 50);
            assertEquals(painted[i], Core.countNonZero(dst));
        }
    }

    @Test
    public void closeButtonEndsTheCameraScreen() {
        AcActivity activity = launch();
        activity.findViewById(R.id.button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsButtonOpensTheSettingsAndEndsTheCameraScreen() {
        AcActivity activity = launch();
        activity.findViewById(R.id.button2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPrefActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsCameraAndLightSensorAndResumeStartsThem() {
        AcActivity activity = launch();
        assertTrue(shadowOf(sensors).hasListener(activity, light));
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        // A paused camera view drops the frame and returns null.
        assertNull(deliver(activity, frame(DARK, green(250), 320)));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity, light));
        // After resume, the same frame is processed again and a box is drawn.
        assertTrue(count(deliver(activity, frame(DARK, green(250), 320)), WHOLE, BOX) > 500);
    }
}
