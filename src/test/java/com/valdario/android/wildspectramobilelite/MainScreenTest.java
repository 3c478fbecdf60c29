/*
 * Drives MainActivity under Robolectric as a user would: start-up and Welcome dialogs, the Extras
 * list, the Lite menu limits, tips and the uncaught exception log, exception dialogs, spectra
 * computed after recording, and the tilt flip. Native graphics mode lets drawn bitmaps hold real
 * pixels, which the flip test compares. The tests change static fields of PreferencesActivity and
 * MainActivity and the default uncaught exception handler; the instance fields save them when each
 * test instance is made and restoreStatics puts them back, so one test's state does not reach the
 * next. Time passes through Harness, so the app's own threads get real time alongside the main
 * looper.
 */
package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as a user meets it: start, Extras, Lite menu, tips, tilt flip, errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPreparingActivity.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test method, so these values are read fresh before every
     * test.
     */
    private final Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final int savedShowBeats = PreferencesActivity.mShowBeats;
    private final int savedUpsideDownPref = PreferencesActivity.mUseUpsideDownUIWhenOrientatedUpsideDown;
    private final boolean savedRightSideUp = PreferencesActivity.mCurrentlyRightSideUp;
    private final boolean savedUpsideDownUI = PreferencesActivity.mUseUpsideDownUI;
    /**
     * Read and written by name through staticField; a renamed field makes every test fail at
     * construction with a RuntimeException.
     */
    private static final String[] MAIN_STATICS =
        {"mNeedToShowStatusBarBugWarning", "mNeedToShowRecordingUIToast", "mAppStateLastInstance"};
    private final Object[] savedMainStatics = new Object[MAIN_STATICS.length];
    {
        for (int i = 0; i < MAIN_STATICS.length; i++) savedMainStatics[i] = staticField(MAIN_STATICS[i], null, false);
    }

    @After
    public void restoreStatics() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        // Drops any sound source a test set, whether from feedTone or the slow source in the
        // skipped spectra test.
        ShadowAudioRecord.clearSource();
        PreferencesActivity.mShowBeats = savedShowBeats;
        PreferencesActivity.mUseUpsideDownUIWhenOrientatedUpsideDown = savedUpsideDownPref;
        PreferencesActivity.mCurrentlyRightSideUp = savedRightSideUp;
        PreferencesActivity.mUseUpsideDownUI = savedUpsideDownUI;
        // staticField with set true writes each saved value back.
        for (int i = 0; i < MAIN_STATICS.length; i++) staticField(MAIN_STATICS[i], savedMainStatics[i], true);
    }

    /**
     * With set false only reads; with set true writes value first and returns what is then read
     * back. The null receiver works because the fields are static; reflective failures come out as
     * RuntimeException.
     */
    private static Object staticField(String name, Object value, boolean set) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            if (set) f.set(null, value);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- helpers ----

    private static Dialog latest() {
        // The last dialog created, whether or not it is still showing; ShadowDialog.reset clears
        // it.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d) {
        // The app's own dialog layouts carry their text in R.id.text; the AlertDialogs in this
        // class are read through android.R.id.message instead.
        return ((TextView) d.findViewById(R.id.text)).getText().toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth first in child order: the first match is returned, null if there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static void clickRow(Dialog d, int pos) {
        // The click passes a null view with position and id both pos; the short run lets any
        // dialog it opens appear before latest() is read.
        ListView lv = find(d.getWindow().getDecorView(), ListView.class);
        lv.performItemClick(null, pos, pos);
        Harness.run(20);
    }

    private static MenuItem item(Menu m, String title) {
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title)) return m.getItem(i);
        // Fails with the missing title in the message rather than a NullPointerException later.
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the options menu with the on-screen menu button, as a user does. */
    private static Menu openMenu(MainActivity a) {
        a.findViewById(R.id.options_menu).performClick();
        Harness.run(20);
        return shadowOf(a).getOptionsMenu();
    }

    private static int drawableOf(MainActivity a, int buttonId) {
        // Compares the resource id the drawable was made from, so icon checks don't depend on
        // pixels.
        return shadowOf(((ImageButton) a.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    /** Draws the main view once, as the screen would, so the splash state advances to "showing". */
    private static void draw(MainActivity a) {
        MainView v = a.getMainView();
        // createBitmap needs a positive width and height, so the view must be laid out first.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared there, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // ---- 1. start ----

    @Test
    public void startShowsPanelsSplashAndWelcomeOnlyOnFirstStart() throws Exception {
        // Built directly rather than with Harness.startMain, so the Welcome dialog is still open
        // to check.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.run(200);
        MainActivity a = c.get();

        assertTrue(a.findViewById(R.id.mainView) instanceof MainView);
        assertTrue(a.getMainView().getWidth() > 0 && a.getMainView().getHeight() > 0);
        int[] ids = {R.id.toggleRecordForever, R.id.toggleRecordToEnd, R.id.togglePlay,
                     R.id.toggleLoopedPlay, R.id.rewind, R.id.options_menu};
        int[] drawables = {R.drawable.record_off, R.drawable.record_stop_off, R.drawable.play_off,
                           R.drawable.looped_play_off, R.drawable.rewind, R.drawable.options_menu};
        for (int i = 0; i < ids.length; i++)
            assertEquals("drawable of button " + i, drawables[i], drawableOf(a, ids[i]));
        // Nothing recorded yet: play, looped play and rewind are off.
        assertTrue(a.findViewById(R.id.toggleRecordForever).isEnabled());
        assertFalse(a.findViewById(R.id.togglePlay).isEnabled());
        assertFalse(a.findViewById(R.id.rewind).isEnabled());
        draw(a);
        assertTrue("splash/about view shows", a.getMainView().splashScreenIsShowing());

        Dialog welcome = latest();
        assertTrue(welcome.isShowing());
        assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
        assertEquals(a.getString(R.string.newInstallationWelcome), text(welcome));
        welcome.findViewById(R.id.OK).performClick();
        Harness.run(20);
        assertFalse(welcome.isShowing());
        // Pressing OK writes the flag file that stops later starts from showing Welcome.
        assertTrue(Arrays.asList(a.fileList()).contains("4_2_1_version.txt"));
        c.pause().stop().destroy();

        // The next start: the flag file is there, no Welcome.
        ShadowDialog.reset();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.run(100);
        // latest() is null because ShadowDialog.reset ran and no dialog was made on this start.
        assertNull(latest());

        // Preferences kept but no flag for this version: the upgrade Welcome.
        c.pause().stop().destroy();
        // Saved preferences without the flag file make the next start look like an upgrade, which
        // the text check confirms.
        PreferencesActivity.writePrefs(a);
        a.deleteFile("4_2_1_version.txt");
        ShadowDialog.reset();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.run(100);
        assertEquals("Welcome", shadowOf(latest()).getTitle().toString());
        assertEquals(a.getString(R.string.upgradeWelcome), text(latest()));
    }

    // ---- 2. Extras ----

    @Test
    public void extrasListOpensEachEntry() {
        MainActivity a = Harness.startMain().get();
        // Rows are found by label with indexOf, so the order of mExtraMenuOptions can change; a
        // missing label gives -1.
        String[] labels = MainActivity.mExtraMenuOptions;

        // The menu title uses the single ellipsis character, while the dialog title checked next
        // has three dots.
        a.onOptionsItemSelected(item(openMenu(a), "Extras…"));
        Harness.run(20);
        Dialog extras = latest();
        assertEquals("Extras...", shadowOf(extras).getTitle().toString());
        ListView lv = find(extras.getWindow().getDecorView(), ListView.class);
        assertEquals(labels.length, lv.getAdapter().getCount());

        // About: the splash view comes back.
        a.getMainView().hideSplashScreen();
        clickRow(extras, Arrays.asList(labels).indexOf("About WildSpectra Mobile"));
        draw(a);
        assertTrue(a.getMainView().splashScreenIsShowing());

        // Version History and each section, back from a section returns to the list.
        int[] sections = {R.string.versionHistoryHistoryV4_2_1, R.string.versionHistoryHistoryV4_2,
            R.string.versionHistoryHistoryV4_1_1, R.string.versionHistoryHistoryV4_1,
            R.string.versionHistoryHistoryV4_0, R.string.versionHistoryHistoryV3_0_1,
            R.string.versionHistoryHistoryV3_0, R.string.versionHistoryHistoryV2_0_2,
            R.string.versionHistoryHistoryV2_0_1, R.string.versionHistoryHistoryV2_0,
            R.string.versionHistoryHistoryV1_1, R.string.versionHistoryHistoryV1_0};
        // Shown again by its id, so latest() is the Extras list when the row is clicked; the same
        // holds for each entry below.
        a.showDialog(MainActivity.DLOG_EXTRAS_ID);
        clickRow(latest(), Arrays.asList(labels).indexOf("Version History"));
        Dialog history = latest();
        assertEquals(sections.length,
                     find(history.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            clickRow(history, i);
            Dialog section = latest();
            // Each section is a new dialog; cancelling it must leave the history list latest and
            // showing.
            assertNotSame(history, section);
            assertEquals(MainActivity.mVersionHistorySections[i], shadowOf(section).getTitle().toString());
            assertEquals(a.getString(sections[i]), text(section));
            section.cancel();
            Harness.run(20);
            assertSame(history, latest());
            assertTrue(history.isShowing());
        }
        history.cancel();   // back to Extras
        Harness.run(20);
        assertTrue(extras.isShowing());

        clickRow(extras, Arrays.asList(labels).indexOf("New User Welcome"));
        assertEquals(a.getString(R.string.newInstallationWelcome), text(latest()));
        // Closes this Welcome before the list is shown again.
        latest().findViewById(R.id.OK).performClick();

        a.showDialog(MainActivity.DLOG_EXTRAS_ID);
        clickRow(latest(), Arrays.asList(labels).indexOf("Upgrade Welcome"));
        assertEquals(a.getString(R.string.upgradeWelcome), text(latest()));

        a.showDialog(MainActivity.DLOG_EXTRAS_ID);
        clickRow(latest(), Arrays.asList(labels).indexOf("Tutorial"));
        // Robolectric records started activities instead of running them; getNextStartedActivity
        // takes them in order, so Tutorial is checked before FFT Tests.
        assertEquals(TutorialActivity.class.getName(),
                     shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.showDialog(MainActivity.DLOG_EXTRAS_ID);
        clickRow(latest(), Arrays.asList(labels).indexOf("FFT Tests"));
        assertEquals(FFTTestActivity.class.getName(),
                     shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 3. Lite limits ----

    @Test
    public void liteMenuHidesOpenAndDisablesSaves() {
        // startMain has already closed the first-start Welcome, so the menu is reachable.
        MainActivity a = Harness.startMain().get();
        Menu menu = openMenu(a);
        assertFalse("Open hidden", item(menu, a.getString(R.string.menu_open)).isVisible());
        int[] saves = {R.string.menu_saveAll, R.string.menu_saveSelection,
                       R.string.menu_savePNGAll, R.string.menu_savePNGSelection};
        for (int s : saves) {
            MenuItem save = item(menu, a.getString(s));
            assertTrue(save.isVisible());
            // Saves stay in the menu but cannot be chosen.
            assertFalse(a.getString(s) + " disabled", save.isEnabled());
            // Trying it from the menu does nothing: no Save dialog.
            assertFalse(menu.performIdentifierAction(save.getItemId(), 0));
        }
        // Nor does a keyboard shortcut: Ctrl+O (Open), Ctrl+S (Save All), Ctrl+P (Save PNG All).
        for (int key : new int[] {KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_P})
            assertFalse(menu.performShortcut(key, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON), 0));
        // Gives any dialog the tries above might post time to appear before the check below.
        Harness.run(20);
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(String.valueOf(shadowOf(d).getTitle()), String.valueOf(shadowOf(d).getTitle()).matches("(Save|Open).*"));
        // Extras stays usable, so only the listed items are disabled.
        assertTrue(item(menu, "Extras…").isEnabled());
    }

    // ---- 4. tips and the error log ----

    @Test
    public void tipsShownOnceAcrossStartsAndErrorLogWritten() throws Exception {
        // An array so the lambda can store the throwable it receives.
        Throwable[] handedOn = {null};
        // Set before MainActivity starts, so this is the handler that MainActivity's handler hands
        // errors on to, as checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        // Set to 1 so the beat-counter tips checked below come due.
        PreferencesActivity.mShowBeats = 1;
        String doc = "Before attempting to use the beat-counter";
        String purchase = "please consider purchasing the Pro version";
        // One entry per start: the documentation tip on the first, the purchase request on the
        // second, no tip on the third; TipsHistory.txt carries this across the destroyed
        // activities.
        String[] expected = {doc, purchase, null};
        MainActivity a = null;
        for (String want : expected) {
            // Only dialogs from this start are looked at.
            ShadowDialog.reset();
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Harness.run(50);
            a = c.get();
            String shown = null;
            // If several Tip dialogs were shown, the last one's message is kept.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && "Tip".equals(String.valueOf(shadowOf(d).getTitle())))
                    shown = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            if (want == null) assertNull(shown);
            else assertTrue(shown, shown != null && shown.contains(want));
            c.pause().stop().destroy();
        }
        String history = new String(Files.readAllBytes(new File(a.getFilesDir(), "TipsHistory.txt").toPath()));
        assertTrue(history.contains("BEAT_COUNTER_DOCUMENTATION"));
        assertTrue(history.contains("BEAT_COUNTER_PURCHASE_REQUEST"));

        // The handler MainActivity installs writes an uncaught exception, an Error too, to the error
        // log, then hands it on to the handler that was in place before.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(h instanceof MainActivity.MAUncaughtExceptionHandler);
        // A random token so text left in the log by earlier runs cannot match.
        String token = "boom-" + UUID.randomUUID();
        Error boom = new OutOfMemoryError(token);
        // A short known trace for the handler to write.
        boom.setStackTrace(new StackTraceElement[] {new StackTraceElement("X", "y", "X.java", 1)});
        // Called directly, so the thread given is never started.
        h.uncaughtException(new Thread("worker"), boom);
        // Read from the fixed path that the exception dialog message below also names.
        String log = new String(Files.readAllBytes(new File("/sdcard/WildSpectra_files/_ERR_LOG_.log").toPath()));
        assertTrue(log.contains("Uncaught Exception"));
        assertTrue(log.contains("java.lang.OutOfMemoryError: " + token));
        assertSame(boom, handedOn[0]);
    }

    // ---- 6. exception error dialogs ----

    @Test
    public void exceptionDialogsShowTheBuiltMessageAndFatalOneFinishes() {
        MainActivity a = Harness.startMain().get();
        // The non-fatal form: its OK must leave the activity running.
        a.showExceptionError("Saving went wrong.", new java.io.IOException("disk gone"));
        Harness.run(20);
        AlertDialog d = (AlertDialog) latest();
        assertEquals("Exception Error", shadowOf(d).getTitle().toString());
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.startsWith("Saving went wrong.\n\nA small error log file has been written to /sdcard/WildSpectra_files/"));
        assertTrue(msg, msg.contains("java.io.IOException: disk gone"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.run(20);
        assertFalse(a.isFinishing());

        // The fatal form: its OK must finish the activity.
        a.showFatalExceptionError("Reading went wrong.", new IllegalStateException("bad header"));
        Harness.run(20);
        d = (AlertDialog) latest();
        assertEquals("Exception Error", shadowOf(d).getTitle().toString());
        msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.startsWith("Reading went wrong.\n\n"));
        assertTrue(msg, msg.contains("java.lang.IllegalStateException: bad header"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.run(20);
        assertTrue("the fatal one's OK finishes", a.isFinishing());
    }

    // ---- 8. background computing of skipped spectra ----

    /** Records for about ms milliseconds and stops. */
    private static MainActivity record(ActivityController<MainActivity> c, long ms, float[] fractionWhileRecording) {
        MainActivity a = c.get();
        // The first click starts recording and the second stops it; the fraction is read between
        // them, so it shows the state while still recording.
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(ms);
        if (fractionWhileRecording != null)
            fractionWhileRecording[0] = a.getRecording().getSpectrogram().getFractionSpectrogramCalculated();
        a.findViewById(R.id.toggleRecordForever).performClick();
        return a;
    }

    /** Waits until the recording thread has settled and the background spectra thread is done. */
    private static float waitForAllSpectra(MainActivity a) throws Exception {
        Recording r = a.getRecording();
        // Two waits in order: the recording thread settles first, then the background spectra
        // thread clears its field. Each gives up after 5000 ms without failing, so a timeout shows
        // up as a wrong fraction in the caller's assertion.
        Harness.await(5000, () -> ReflectionHelpers.<Boolean>getField(r, "mRecordingFinishedAndSettled"));
        Harness.await(5000, () -> ReflectionHelpers.getField(r, "mFTThread") == null);
        return r.getSpectrogram().getFractionSpectrogramCalculated();
    }

    @Test
    public void spectraSkippedWhileRecordingAreComputedAfterwards() throws Exception {
        // A microphone twice as slow as real time makes the app think it falls behind and skip spectra.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A sine of 0.8 radians per sample, whatever the rate, restarting its phase on
                // each read.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (12000 * Math.sin(i * 0.8));
                // Twice the real duration of the chunk: size samples at rate per second last
                // 1000*size/rate ms, so 4410 samples at 44100 Hz sleep 200 ms for 100 ms of sound.
                try { Thread.sleep(2000L * size / record.getSampleRate()); } catch (InterruptedException e) { }
                return size;
            }
        });
        ActivityController<MainActivity> c = Harness.startMain();
        float[] during = new float[1];
        MainActivity a = record(c, 1500, during);
        // Below 1 proves some spectra were skipped; after the wait the fraction must be exactly 1.
        assertTrue("some spectra skipped while recording: " + during[0], during[0] < 1f);
        assertEquals(1f, waitForAllSpectra(a), 0f);
        // Stopping a recording leaves the activity PAUSED.
        assertEquals(MainActivity.State.PAUSED, a.getState());
    }

    // ---- 5 and 7. tilt flip ----

    private static void tilt(SensorManager sm, Sensor sensor, float pitch) {
        // The orientation event carries the pitch as its second value; per the calls below, -30 is
        // right side up and 30 upside down.
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, pitch, 0}).build());
        Harness.run(20);
    }

    /** Holds the phone with the given pitch long enough for the flip (the hold timer is aged 2 s). */
    private static void holdTilt(MainActivity a, SensorManager sm, Sensor sensor, float pitch) throws Exception {
        tilt(sm, sensor, pitch);    // starts the hold: only the "continue to hold" toast
        // Moves the stored time 2000 ms back, so the next event finds the phone held long enough
        // without waiting.
        setField(a, "mTimeOfLastTiltFlipMS", (Long) field(a, "mTimeOfLastTiltFlipMS") - 2000);
        tilt(sm, sensor, pitch);
    }

    private static int[] pixels(Bitmap bm) {
        // Row-major, so pixel (x, y) is at y*width + x.
        int[] p = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(p, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return p;
    }

    private static void waitForFlip(Spectrogram s) throws Exception {
        // A flip is done when its thread field is null again; the assertion catches a timeout.
        Harness.await(5000, () -> ReflectionHelpers.getField(s, "mRotate180Thread") == null);
        assertNull("flip finished", field(s, "mRotate180Thread"));
    }

    @Test
    public void tiltFlipTurnsLayoutAndSpectrogramAndPauseStopsARunningFlip() throws Exception {
        // Turns on the upside-down UI for an upside-down phone, which the flip needs.
        PreferencesActivity.mUseUpsideDownUIWhenOrientatedUpsideDown = 1;
        // A 1000 Hz tone draws a line, so the bitmap is not uniform and the rotation check means
        // something.
        Harness.feedTone(1000);
        ActivityController<MainActivity> c = Harness.startMain();
        MainActivity a = record(c, 1000, null);
        // All spectra must be in place before the bitmap is read.
        assertEquals(1f, waitForAllSpectra(a), 0f);
        Spectrogram spec = a.getRecording().getSpectrogram();

        // The orientation sensor; onResume registers the activity with it.
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Added before pause and resume, so onResume finds the sensor and registers the activity.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(sensor);
        c.pause().resume();
        Harness.run(50);
        assertTrue(shadowOf(sm).hasListener(a));

        // end is the trim end; only the columns before it are compared.
        int w = spec.getWidth(), h = spec.getHeight(), end = spec.getTrim()[1];
        int[] before = pixels(spec.getSpectrogramBM());
        assertTrue("the tone draws a line", Arrays.stream(before).distinct().count() > 1);
        tilt(sm, sensor, -30);      // right side up
        tilt(sm, sensor, 30);       // upside down, but not yet for 2 s
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Continue to hold phone with inverted tilt"));
        assertTrue(PreferencesActivity.mCurrentlyRightSideUp);
        assertEquals(R.drawable.record_off, drawableOf(a, R.id.toggleRecordForever));
        // Ages the hold so the next upside-down event does the flip.
        setField(a, "mTimeOfLastTiltFlipMS", (Long) field(a, "mTimeOfLastTiltFlipMS") - 2000);
        tilt(sm, sensor, 30);
        waitForFlip(spec);
        assertFalse(PreferencesActivity.mCurrentlyRightSideUp);
        assertTrue(PreferencesActivity.mUseUpsideDownUI);
        assertEquals(R.drawable.record_off_upsidedown, drawableOf(a, R.id.toggleRecordForever));
        // The upside-down layout puts the button row above the main view.
        ViewGroup mainLayout = a.findViewById(R.id.mainLayout);
        // The first child of the main layout is the button row's container.
        assertSame(a.findViewById(R.id.toggleRecordForever).getParent(), mainLayout.getChildAt(0));
        int[] after = pixels(spec.getSpectrogramBM());
        // A 180 degree turn moves (x, y) to (w-1-x, h-1-y); every pixel left of end must land
        // there unchanged.
        for (int x = 0; x < end; x++)
            for (int y = 0; y < h; y++)
                assertEquals("pixel " + x + "," + y, before[y * w + x], after[(h - 1 - y) * w + (w - 1 - x)]);

        // And back.
        holdTilt(a, sm, sensor, -30);
        waitForFlip(spec);
        assertTrue(PreferencesActivity.mCurrentlyRightSideUp);
        assertEquals(R.drawable.record_off, drawableOf(a, R.id.toggleRecordForever));
        // Two flips must give back exactly the first pixels.
        assertArrayEquals(before, pixels(spec.getSpectrogramBM()));

        // 7. A flip running when the activity pauses stops there. The flip thread is held at its
        // first progress update (it needs the progress bar's lock) until the pause is done.
        ProgressDialog progress = null;
        // The progress dialog shown by the flips; the last one found is used.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        ProgressBar bar = find(progress.getWindow().getDecorView(), ProgressBar.class);
        // Holding the bar's lock keeps the new flip thread at its first progress update while
        // pause runs; leaving the block lets it go on and stop.
        synchronized (bar) {
            holdTilt(a, sm, sensor, 30);
            assertNotNull(field(spec, "mRotate180Thread"));
            c.pause();
        }
        waitForFlip(spec);
        // A position above 0 shows the flip stopped part way.
        assertTrue("stopped early", (Integer) field(spec, "mRotate180Pos") > 0);
        c.resume();
        Harness.run(50);

        // The next flip still works and runs to its end.
        holdTilt(a, sm, sensor, PreferencesActivity.mCurrentlyRightSideUp ? 30 : -30);
        waitForFlip(spec);
        // A position of 0 means this flip ran to its end.
        assertEquals(0, field(spec, "mRotate180Pos"));
    }
}
