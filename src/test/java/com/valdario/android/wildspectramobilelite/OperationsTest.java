package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Item 8: the Operations list on a selection (trim, set max dB, (de)amplify, repeat). */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private static final String[] PREFS = {"mSampleRate", "mSampleBytes", "mTransformFrames", "mSpectrumType", "mMaxDB", "mMaxMaxDB"};
    private final Object[] saved = new Object[PREFS.length];
    private MainActivity a;

    @Before
    public void setUp() {
        for (int i = 0; i < PREFS.length; i++) saved[i] = ReflectionHelpers.getStaticField(PreferencesActivity.class, PREFS[i]);
        PreferencesActivity.mSampleRate = 8000;
        PreferencesActivity.mSampleBytes = 2;
        PreferencesActivity.mTransformFrames = 256;
        PreferencesActivity.mSpectrumType = 2;   // dB spectrum: the gain operation sets max dB
        PreferencesActivity.mMaxDB = PreferencesActivity.mMaxMaxDB = 96;
    }

    @After
    public void tearDown() {
        for (int i = 0; i < PREFS.length; i++) ReflectionHelpers.setStaticField(PreferencesActivity.class, PREFS[i], saved[i]);
    }

    private MenuItem operationsItem() {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().startsWith("Operations")) return menu.getItem(i);
        throw new AssertionError("no Operations item");
    }

    /** Options menu → Operations…, then taps row pos of the list; returns the dialog shown next. */
    private Dialog operation(int pos, String expectedLabel) {
        // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, Android on
        // every showing: drop the kept ones so they are built afresh, as on a device.
        a.removeDialog(MainActivity.DLOG_OPERATIONS_ID);
        a.removeDialog(MainActivity.DLOG_OPERATIONS_AMPLIFY_ID);
        MenuItem item = operationsItem();
        assertTrue(item.isEnabled());
        a.onOptionsItemSelected(item);
        Harness.run(50);
        ListView lv = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(expectedLabel, ((Map<?, ?>) lv.getAdapter().getItem(pos)).get("Operation"));
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        Harness.run(300);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trimAmplifyRepeatAndSetMaxDBOnTheSelection() {
        Harness.feedTone(1000);
        a = Harness.startMain().get();
        Recording rec = a.getRecording();
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(1500);
        a.findViewById(R.id.toggleRecordForever).performClick();
        // The recording thread settles, then lays the spectrogram out for the paused screen.
        for (int i = 0; i < 60 && a.getMainView().getNumPanelsToDraw() == 0; i++) Harness.run(50);
        Spectrogram s = rec.getSpectrogram();
        int h = rec.getTransformHalfFrames();
        assertTrue(s.getTrim()[1] > 60);
        assertFalse("Operations needs a selection", operationsItem().isEnabled());

        // Trim keeps just the selection, clears it and rewinds to its start.
        a.getMainView().select(10, 60);
        operation(1, "Trim");
        assertArrayEquals(new int[]{10, 60}, s.getTrim());
        assertEquals(50 * h, rec.getRecordingLength());
        assertArrayEquals(new int[]{-1, -1}, s.getSelection());
        assertEquals(10 * h, a.getPlayback().getCurrentPosition());

        // (De)Amplify by 50 % scales the samples of the selection only; Repeat does it again.
        a.getMainView().select(20, 40);
        short[] before = rec.getRecordingDesc().mRecordingSrt.clone();
        Dialog d = operation(3, "(De)Amplify...");
        EditText amp = d.findViewById(R.id.amplification);
        assertEquals("100", amp.getText().toString());
        amp.setText("50");
        d.findViewById(R.id.OK).performClick();
        Harness.run(200);
        short[] srt = rec.getRecordingDesc().mRecordingSrt;
        int in = 30 * h;
        while (Math.abs(before[in]) < 1000) in++;   // a sample of the tone well away from zero
        assertEquals((short) (before[in] * 0.5), srt[in]);
        assertEquals(before[20 * h - 1], srt[20 * h - 1]);
        assertEquals(before[40 * h], srt[40 * h]);
        operation(0, "Repeat Amplify 50.0%");
        assertEquals((short) ((short) (before[in] * 0.5) * 0.5), srt[in]);
        assertEquals(before[40 * h], srt[40 * h]);

        // Set Max dB: the slider starts at the current 96 dB; 10 steps of 5 dB from 1 give 51.
        d = operation(2, "Set Max dB...");
        SeekBar gain = d.findViewById(R.id.gain);
        TextView label = d.findViewById(R.id.gainDesc2);
        assertEquals(19, gain.getMax());
        assertEquals(19, gain.getProgress());
        assertEquals("96", label.getText().toString());
        gain.setProgress(10);
        assertEquals("51", label.getText().toString());
        d.findViewById(R.id.OK).performClick();
        Harness.run(200);
        assertEquals(96, s.getInvGain(19));
        assertEquals(51, s.getInvGain(20));
        assertEquals(51, s.getInvGain(39));
        assertEquals(96, s.getInvGain(40));
        assertEquals("Repeat Set Max dB 51", rec.getLastOpDesc());

        // Amplifying the loud tone by 300 % clips at the 16-bit limits instead of wrapping.
        a.getMainView().select(40, 50);
        d = operation(3, "(De)Amplify...");
        ((EditText) d.findViewById(R.id.amplification)).setText("300");
        d.findViewById(R.id.OK).performClick();
        Harness.run(200);
        int loud = 45 * h;
        while (Math.abs(before[loud]) < 11000) loud++;
        assertEquals(before[loud] > 0 ? Short.MAX_VALUE : Short.MIN_VALUE, srt[loud]);

        // Set again from that same start, to 71 on 20..30: the 51 in force comes back at 30.
        a.getMainView().select(20, 30);
        a.removeDialog(MainActivity.DLOG_OPERATIONS_SET_GAIN_ID);   // built afresh, as operation() does the list
        d = operation(2, "Set Max dB...");
        ((SeekBar) d.findViewById(R.id.gain)).setProgress(14);
        d.findViewById(R.id.OK).performClick();
        Harness.run(200);
        assertEquals(71, s.getInvGain(29));
        assertEquals(51, s.getInvGain(30));
    }
}
