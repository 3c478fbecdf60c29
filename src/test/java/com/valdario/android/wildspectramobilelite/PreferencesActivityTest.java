package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The preferences screen, opened from the main screen's options menu. OK saves to
 * Preferences.txt and the main screen applies the file; Cancel leaves everything as it was; the
 * sampling-options scan reports what the microphone stand-in (ShadowAudioRecord) accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /** The preferences live in static fields, which outlive a test in the same JVM: keep and restore them. */
    private final Map<Field, Object> savedStatics = new HashMap<>();
    /**
     * Robolectric's stand-in Spinner calls onItemSelected on every setSelection, even to the item
     * already selected, where Android stays silent. The beat-rate text box and its spinner update
     * each other, so that stand-in loops until the stack overflows: use Android's own selection.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private String realSpinnerBefore;

    private MainActivity main;
    private ShadowActivity.IntentForResult request;
    private ActivityController<PreferencesActivity> prefsController;
    private PreferencesActivity prefs;

    @Before
    public void saveStatics() throws Exception {
        realSpinnerBefore = System.setProperty(REAL_SPINNER, "true");
        for (Field f : PreferencesActivity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                savedStatics.put(f, f.get(null));
            }
        }
    }

    @After
    public void restoreStatics() throws Exception {
        if (realSpinnerBefore == null) {
            System.clearProperty(REAL_SPINNER);
        } else {
            System.setProperty(REAL_SPINNER, realSpinnerBefore);
        }
        for (Map.Entry<Field, Object> e : savedStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    @Test
    public void okSavesTheSettingAndTheMainScreenAppliesIt() throws Exception {
        PreferencesActivity.mShowWaveform = 1;
        openPreferencesFromMainScreen();
        Object mainViewBefore = main.findViewById(R.id.mainView);

        CheckBox showWaveform = (CheckBox) prefs.findViewById(R.id.showWaveform);
        assertTrue(showWaveform.isChecked());
        showWaveform.performClick();
        click(R.id.OK);
        prefsController.pause().stop().destroy();

        ShadowActivity shadowPrefs = shadowOf(prefs);
        assertEquals(Activity.RESULT_OK, shadowPrefs.getResultCode());
        Intent result = shadowPrefs.getResultIntent();
        assertEquals("result_refreshNeeded", result.getStringExtra("PrefsChangedStatus"));
        assertEquals("kept after the screen closed", 0, PreferencesActivity.mShowWaveform);
        // Line 0 is the file version, then one value a line in writePrefs' order: showWaveform is value 27.
        String[] lines = readPrefsFile().split("\n");
        assertEquals("6", lines[0]);
        assertEquals("the version and 37 values", 38, lines.length);
        assertEquals("0", lines[27]);

        // The main screen re-reads the file when the result arrives and rebuilds its layout.
        PreferencesActivity.mShowWaveform = 1;
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("applied from Preferences.txt", 0, PreferencesActivity.mShowWaveform);
        assertNotSame("the main layout was rebuilt", mainViewBefore, main.findViewById(R.id.mainView));
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        openPreferencesFromMainScreen();
        Object mainViewBefore = main.findViewById(R.id.mainView);
        File prefsFile = prefsFile();
        String fileBefore = prefsFile.exists() ? readPrefsFile() : null;
        int framesBefore = PreferencesActivity.mTransformFrames;

        // The Lite list: 256, 512, 4096, 16384. Choosing another size updates the static at once.
        Spinner transformSize = (Spinner) prefs.findViewById(R.id.transformSize);
        assertEquals(4, transformSize.getCount());
        transformSize.setSelection(transformSize.getSelectedItemPosition() == 1 ? 2 : 1);
        idle();
        assertTrue(PreferencesActivity.mTransformFrames != framesBefore);

        click(R.id.Cancel);
        prefsController.pause().stop().destroy();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(prefs).getResultCode());
        assertEquals("restored on leaving", framesBefore, PreferencesActivity.mTransformFrames);
        assertEquals("Preferences.txt untouched", fileBefore, prefsFile.exists() ? readPrefsFile() : null);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(prefs).getResultIntent());
        idle();
        assertSame("the main layout stays", mainViewBefore, main.findViewById(R.id.mainView));
    }

    @Test
    public void scanReportsWhatTheMicrophoneStandInSupports() throws Exception {
        openPreferencesFromMainScreen();
        click(R.id.scanSampleOptions);
        // A warning comes first; its OK starts the scan on a worker thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String title = "Sample Size/Rate Scan Results";
        AlertDialog dialog = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && title.contentEquals(shadowOf(latest).getTitle())) {
                dialog = latest;
                break;
            }
        }
        assertNotNull("the scan results are shown", dialog);
        String msg = shadowOf(dialog).getMessage().toString();
        // ShadowAudioRecord accepts 16-bit PCM at any rate and refuses 8-bit PCM.
        for (String rate : new String[] {"8000", "11025", "22050", "44100", "48000"}) {
            assertTrue(msg, msg.contains("16 bit, " + rate + " Hz\n"));
        }
        assertFalse(msg, msg.contains("8 bit,"));
        // Scanning only reports: the choices stay the Lite list of five rates at 8 and 16 bits.
        assertEquals(10, ((Spinner) prefs.findViewById(R.id.sampleRateBytes)).getCount());
    }

    /** Main screen, options menu, Preferences, then the PreferencesActivity built from the intent it sent. */
    private void openPreferencesFromMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(R.string.menu_prefs).contentEquals(menu.getItem(i).getTitle())) {
                item = menu.getItem(i);
            }
        }
        assertTrue(item.isVisible() && item.isEnabled());
        main.onOptionsItemSelected(item);

        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACTIVITY_REQUEST_CREATE, request.requestCode);
        assertTrue(request.intent.hasExtra("UIRowHeight") && request.intent.hasExtra("WindowHeight"));
        prefsController = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup();
        prefs = prefsController.get();
        idle();
    }

    private void click(int id) {
        prefs.findViewById(id).performClick();
        idle();
    }

    private File prefsFile() {
        return new File(prefs.getFilesDir(), PreferencesActivity.mPrefsFilename);
    }

    private String readPrefsFile() throws Exception {
        return new String(Files.readAllBytes(prefsFile().toPath()), StandardCharsets.US_ASCII);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
