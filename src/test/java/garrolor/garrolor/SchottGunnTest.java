/*
 * Drives SchottGunn through Robolectric as Android would and checks what a user sees, hears and
 * feels. start() adds the accelerometer and orientation sensors, builds the activity, and keeps
 * the controller and the GraphView that every other helper reads, so each test calls it first,
 * after seeding SharedPreferences where needed. The helpers record what the view draws on a shadow
 * canvas, count shot sounds in its SoundPool, feed sensor events to registered listeners, and
 * press keys. Every swing sleeps 310 ms first so the gap after the last shot has passed.
 */
package garrolor.garrolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, each run from SchottGunn as Android runs it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SchottGunnTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same preferences file as the activity, so values written before start() are what
     * the activity reads, and values it saves can be checked here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(SchottGunn.PREFS_NAME, Context.MODE_PRIVATE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Both are set by start(), which replaces them when called again.
     */
    private ActivityController<SchottGunn> controller;
    private GraphView graph;

    /** Builds and sets up SchottGunn the way Android does, on a phone with both sensors. */
    private SchottGunn start()
    {
        // settingsPersistAcrossStops calls start() twice in one test, and this check keeps the
        // sensors from being registered a second time.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
        {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        }
        // setup() runs create, start, postCreate, resume and makes the activity visible, so
        // listeners are registered and the layout is measured.
        controller = Robolectric.buildActivity(SchottGunn.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Rests on the layout: the content frame's first child holds the graph at index 0 and the
        // banner at index 1.
        graph = (GraphView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return controller.get();
    }

    private String drawn()
    {
        Canvas canvas = new Canvas();
        graph.draw(canvas);
        // The shadow canvas keeps a text record of each draw call, so tests search it for names
        // such as "drawable/on".
        return shadowOf(canvas).getDescription();
    }

    private List<ShadowSoundPool.Playback> shotPlaybacks()
    {
        // Reads the private field by name, so renaming it in GraphView breaks every check on shot
        // sounds.
        SoundPool pool = ReflectionHelpers.getField(graph, "mSoundPool");
        return shadowOf(pool).getResourcePlaybacks(R.raw.shot);
    }

    private int shots()
    {
        return shotPlaybacks().size();
    }

    private void send(int type, float... values)
    {
        // Goes to every listener registered on the shadow manager; with none registered, as after
        // a pause, the event is dropped.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    /** A sideways swing of x after waiting out the gap since the last shot. The legacy sensor layer negates x. */
    private void swing(float x) throws InterruptedException
    {
        // 310 ms clears the gap between shots; swingBelowOffsetOrTooSoonFiresNothing shows that
        // 250 ms does not.
        Thread.sleep(310);
        send(Sensor.TYPE_ACCELEROMETER, -x, 0, 0);
    }

    private boolean key(int keyCode)
    {
        // The result is whether the activity consumed the key-down.
        return controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private AlertDialog openSettings()
    {
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        // The menu key must be consumed, and the dialog it shows becomes the latest one recorded.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void startsFullScreenWithSettingsReadBack()
    {
        // A stored sensitivity of 20 is clamped to the highest offset, 12.
        prefs.edit().putBoolean("vibrate", false).putInt("sensitivity", 20).commit();
        SchottGunn activity = start();

        assertTrue(activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View banner = ((ViewGroup) graph.getParent()).getChildAt(1);
        View screen = activity.findViewById(android.R.id.content);
        assertEquals(screen.getWidth(), graph.getWidth());
        assertEquals(screen.getHeight(), graph.getHeight());
        // Robolectric's default density is 1, so the 50 dp banner is 50 px tall; it sits at the
        // bottom, over a graph that fills the whole screen.
        assertEquals(50, banner.getHeight());
        assertEquals(screen.getHeight(), banner.getBottom());
        // The background starts with the light off and is scaled to the view's exact size.
        assertTrue(drawn(), drawn().contains("drawable/off scaled to " + graph.getWidth() + " x " + graph.getHeight()));
        assertFalse(graph.getVibrate());
        assertTrue(graph.getShowBG());
        assertFalse(graph.getLefty());
        assertEquals(12, graph.getSenseOffset());
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test public void tapFiresShotAndTogglesLight()
    {
        start();
        // Each tap flips the light: the first turns it on, the second turns it back off.
        for (String light : new String[] {"drawable/on", "drawable/off"})
        {
            graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertTrue(drawn().contains(light));
        }
        for (ShadowSoundPool.Playback shot : shotPlaybacks())
            assertTrue(shot.rate >= 0.85f && shot.rate < 1.10f);
        assertEquals(2, shots());
        assertTrue(graph.getAnimation() instanceof TranslateAnimation);
    }

    @Test public void swingFiresShot() throws Exception
    {
        start();
        swing(4);
        assertEquals(1, shots());
        // Vibration is on by default, and a shot buzzes for 60 ms.
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
        assertTrue(drawn().contains("drawable/on"));
        assertTrue(graph.getAnimation() instanceof TranslateAnimation);
    }

    @Test public void menuKeyOpensSettings()
    {
        prefs.edit().putBoolean("vibrate", false).commit();
        start();
        AlertDialog dialog = openSettings();
        assertEquals("Horn Settings", shadowOf(dialog).getTitle());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());

        SeekBar seekBar = dialog.findViewById(R.id.sensitivity);
        // No stored sensitivity gives offset 4, shown as progress 8; the bar maps as progress = 12
        // - offset.
        assertEquals(8, seekBar.getProgress());
        seekBar.setProgress(3);
        // Moving the bar changes the offset at once, before OK is pressed: progress 3 gives 12 - 3
        // = 9.
        assertEquals(9, graph.getSenseOffset());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal runs through the main looper, so it must be drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(9, graph.getSenseOffset());

        ((CheckBox) openSettings().findViewById(R.id.enableVibrate)).performClick();
        assertTrue(graph.getVibrate());
        // Turning vibration on gives a 250 ms buzz as feedback.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test public void volumeKeysSetMusicVolume()
    {
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume key moves the music stream by one step and is consumed; other keys such as A
        // are not.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(key(KeyEvent.KEYCODE_A));
    }

    @Test public void pauseStopsSwingsUntilResume() throws Exception
    {
        start();
        controller.pause();
        // Pausing must unregister the sensor listener and release keep-screen-on, so the swing
        // below reaches no one.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(graph.getKeepScreenOn());
        swing(10);
        assertEquals(0, shots());

        controller.resume();
        assertTrue(graph.getKeepScreenOn());
        swing(10);
        assertEquals(1, shots());
    }

    @Test public void settingsPersistAcrossStops()
    {
        start();
        graph.setVibrate(false);
        graph.setShowBG(false);
        graph.setLefty(true);
        graph.setSenseOffset(7);
        // Stopping must save the settings and clear firstRun.
        controller.pause().stop();
        assertFalse(prefs.getBoolean("firstRun", true));
        assertEquals(7, prefs.getInt("sensitivity", 0));

        // Builds a fresh activity, so the values below can only come from the saved preferences.
        start();
        assertFalse(graph.getVibrate());
        assertFalse(graph.getShowBG());
        assertTrue(graph.getLefty());
        assertEquals(7, graph.getSenseOffset());
    }

    @Test public void rotationKeepsActivity()
    {
        SchottGunn activity = start();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric recreates the activity on a configuration change unless the activity
        // declares that it handles that change itself, so this passes only in that case.
        assertSame(activity, controller.get());
        assertTrue(graph.getWidth() > graph.getHeight());
        assertTrue(drawn().contains("drawable/off scaled to " + graph.getWidth() + " x " + graph.getHeight()));
    }

    @Test public void graphViewOwnCalls() throws Exception
    {
        start();
        graph.setFirstRun(true);
        swing(10);
        graph.showInstructions();
        swing(10);
        // With firstRun set, and again after showInstructions(), swings fire nothing until
        // resume().
        assertEquals(0, shots());
        graph.resume();
        swing(10);
        assertEquals(1, shots());

        graph.onStop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(graph.getKeepScreenOn());

        // GraphView is a Runnable; a daemon thread keeps a loop that never ends from holding the
        // JVM open.
        Thread redraws = new Thread(graph);
        redraws.setDaemon(true);
        shadowOf(graph).clearWasInvalidated();
        redraws.start();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // After 100 ms of the loop and a drained main looper, the view must have been invalidated
        // at least once.
        assertTrue(shadowOf(graph).wasInvalidated());
    }

    @Test public void storedSensitivityClampsLowAndSeekBarMapsBack()
    {
        prefs.edit().putInt("sensitivity", 1).commit();
        start();
        // A stored 1 is clamped up to offset 2, the lowest, and shows as progress 12 - 2 = 10.
        assertEquals(2, graph.getSenseOffset());
        assertEquals(10, ((SeekBar) openSettings().findViewById(R.id.sensitivity)).getProgress());
    }

    @Test public void swingBelowOffsetOrTooSoonFiresNothing() throws Exception
    {
        start();
        // 3.9 is below the default offset of 4, so it fires nothing.
        swing(3.9f);
        assertEquals(0, shots());
        swing(4);
        assertEquals(1, shots());
        Thread.sleep(250);
        // Skips swing()'s wait: only 250 ms after the last shot, even a strong swing is ignored.
        send(Sensor.TYPE_ACCELEROMETER, -10, 0, 0);
        assertEquals(1, shots());
    }

    @Test public void leftyMirrorsAndGravityIsAdded() throws Exception
    {
        prefs.edit().putBoolean("lefty", true).commit();
        start();
        swing(5);
        // Lefty flips the sign of x, so the direction that fires for a right-handed user fires
        // nothing here.
        assertEquals(0, shots());
        swing(-5);
        assertEquals(1, shots());
        // A 30 degree roll adds 9.81 * sin(30) = 4.9 of gravity to x, before the mirror.
        send(Sensor.TYPE_ORIENTATION, 0, 0, -30);
        // With no swing at all, the mirrored gravity alone passes the offset of 4 and fires.
        swing(0);
        assertEquals(2, shots());
    }

    @Test public void vibrateOffMeansNoBuzz() throws Exception
    {
        start();
        ((CheckBox) openSettings().findViewById(R.id.enableVibrate)).performClick();
        assertFalse(graph.getVibrate());
        swing(10);
        assertEquals(1, shots());
        // With vibration switched off, a shot still fires but the vibrator is never run.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }
}
