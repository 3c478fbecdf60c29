package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Item 7: touch on the main view, with real MotionEvents through the gesture detector. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private static final String[] PREFS = {"mShowBeats", "mShowIntegratedSpectra", "mShowWaveform", "mShowSpectrum",
            "mShowSpectrogram", "mMinSpectrogramHeight", "mSampleRate", "mSampleBytes", "mTransformFrames",
            "mSpectrumType", "mMaxDB", "mMaxMaxDB",
            "mWaveformAmpScale", "mWaveformTimeScale", "mUseUpsideDownUI"};
    private final Object[] saved = new Object[PREFS.length];
    private MainActivity a;
    private MainView v;
    private long downTime;

    @Before
    public void setUp() {
        for (int i = 0; i < PREFS.length; i++) saved[i] = ReflectionHelpers.getStaticField(PreferencesActivity.class, PREFS[i]);
        PreferencesActivity.mShowBeats = PreferencesActivity.mShowIntegratedSpectra = 1;
        PreferencesActivity.mShowWaveform = PreferencesActivity.mShowSpectrum = PreferencesActivity.mShowSpectrogram = 1;
        PreferencesActivity.mMinSpectrogramHeight = -1;   // "None": the panels fit the 320x430 screen
        PreferencesActivity.mSampleRate = 44100;          // 344 spectra a second: several screens in a short take
        PreferencesActivity.mSampleBytes = 2;
        PreferencesActivity.mTransformFrames = 256;
        PreferencesActivity.mSpectrumType = 2;
        PreferencesActivity.mMaxDB = PreferencesActivity.mMaxMaxDB = 96;
        PreferencesActivity.mWaveformAmpScale = PreferencesActivity.mWaveformTimeScale = 1;
        PreferencesActivity.mUseUpsideDownUI = false;
    }

    @After
    public void tearDown() {
        for (int i = 0; i < PREFS.length; i++) ReflectionHelpers.setStaticField(PreferencesActivity.class, PREFS[i], saved[i]);
        ReflectionHelpers.setStaticField(MainView.class, "mShowSlowMsg", true);
        ReflectionHelpers.setStaticField(MainView.class, "mShowRecordingTimeMsg", true);
    }

    private void startRecording() {
        Harness.feedTone(1000);
        a = Harness.startMain().get();
        v = a.getMainView();
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(300);
    }

    private void ev(int action, int x, int y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); }

    private void tap(int x, int y) { ev(MotionEvent.ACTION_DOWN, x, y); idle(50); ev(MotionEvent.ACTION_UP, x, y); idle(60); }

    /** A single tap, then time for the detector to confirm it and for the app's threads. */
    private void tapAndWait(int x, int y) { tap(x, y); Harness.run(400); }

    /** Presses at x0 until the long press fires, drags in 10 px steps to x1, and lifts. */
    private void holdAndDrag(int x0, int x1, int y) {
        ev(MotionEvent.ACTION_DOWN, x0, y);
        idle(700);
        for (int x = x0; x <= x1; x += 10) { ev(MotionEvent.ACTION_MOVE, x, y); idle(20); }
        ev(MotionEvent.ACTION_UP, x1, y);
        Harness.run(400);
    }

    private Rect bounds(String field) { return new Rect((Rect) ReflectionHelpers.getField(v, field)); }

    @Test
    public void tapRegionsWhileRecordingThenPlaceSelectScrollAndFlingWhilePaused() {
        startRecording();
        Recording rec = a.getRecording();

        // Spectrum and spectrogram: the right half raises the gain (5 dB lower ceiling), the left lowers it.
        Rect spectrum = bounds("mSpectrumBounds"), spectrogram = bounds("mSpectrogramBounds");
        tapAndWait(spectrum.right - 20, spectrum.centerY());
        Harness.await(3000, () -> PreferencesActivity.mMaxDB != 96);   // applied with the next buffer of spectra
        assertEquals(91, PreferencesActivity.mMaxDB);
        tapAndWait(spectrogram.left + 20, spectrogram.centerY());
        Harness.await(3000, () -> PreferencesActivity.mMaxDB != 91);
        assertEquals(96, PreferencesActivity.mMaxDB);
        Rect beats = bounds("mBeatsBounds");
        tapAndWait(beats.right - 60, beats.centerY());
        assertEquals(1.6, rec.getBeatDetectionThreshold(), 1e-4);
        Rect integrated = bounds("mIntegratedSpectraBounds");
        tapAndWait(integrated.right - 60, integrated.centerY());
        assertEquals(2, rec.getLevelHistoryTimeScale());
        // Waveform: the right quarter stretches the time scale, the upper middle the amplitude.
        Rect waveform = bounds("mWaveformBounds");
        tapAndWait(waveform.right - 20, waveform.centerY());
        tapAndWait(waveform.centerX(), waveform.top + 2);
        assertEquals(2, PreferencesActivity.mWaveformTimeScale);
        assertEquals(2, PreferencesActivity.mWaveformAmpScale);
        // The two messages in the top corners hide when tapped.
        tapAndWait(3, 3);
        tapAndWait(v.getWidth() - 3, 3);
        assertFalse(v.getShowSlowMsg());
        assertFalse(v.getShowRecordingTimeMsg());

        a.findViewById(R.id.toggleRecordForever).performClick();
        // The recording thread settles, then lays the spectrogram out in stacked panels.
        Harness.await(3000, () -> v.getNumPanelsToDraw() >= 3);
        assertEquals(MainActivity.State.PAUSED, a.getState());
        Spectrogram s = rec.getSpectrogram();
        Rect panels = new Rect(v.getSpectrogramBounds());
        int w = panels.width(), h = s.getHeight(), halfFrames = rec.getTransformHalfFrames();
        assertTrue("needs three panels of spectra", s.getTrim()[1] > 2 * w + 200 && panels.height() / h >= 3);
        assertEquals(0, s.getScrollPos());

        // A tap in the second panel moves playback to that column: panel 1 continues panel 0.
        tapAndWait(40, panels.top + h + 10);
        assertEquals((w + 40) * halfFrames, a.getPlayback().getCurrentPosition());
        // Long press and drag selects from the press to the finger.
        int y = panels.top + 10;
        holdAndDrag(50, 90, y);
        assertArrayEquals(new int[]{50, 91}, s.getSelection());
        // A double tap selects everything, a triple tap nothing.
        tap(100, y); tap(100, y); Harness.run(600);
        assertArrayEquals(s.getTrim(), s.getSelection());
        tap(100, y); tap(100, y); tap(100, y); Harness.run(600);
        assertArrayEquals(new int[]{-1, -1}, s.getSelection());
        // A double tap held and dragged selects from the playback position (column w+40) to the finger.
        tap(100, y);
        holdAndDrag(100, 140, y);
        assertArrayEquals(new int[]{140, w + 41}, s.getSelection());

        // Dragging left scrolls by the distance dragged; lifting while moving flings on.
        ev(MotionEvent.ACTION_DOWN, 200, y);
        for (int x = 190; x >= 100; x -= 10) { idle(10); ev(MotionEvent.ACTION_MOVE, x, y); }
        assertEquals(100, s.getScrollPos());
        ev(MotionEvent.ACTION_UP, 100, y);
        int flung = s.getScrollPos();
        assertTrue(flung > 100);
        Harness.run(300);
        assertTrue(s.getScrollPos() > flung);
    }

    @Test
    public void upsideDownTheIntegratedSpectraPanelTakesItsTaps() {
        PreferencesActivity.mUseUpsideDownUI = true;
        startRecording();
        // Upside down the panels stack from the top: spectrogram, spectrum, waveform, integrated
        // spectra, beats. A tap between the waveform and the beats belongs to the integrated spectra:
        // it changes their time scale or, at a limit, shows the error flash.
        int y = (bounds("mWaveformBounds").bottom + bounds("mBeatsBounds").top) / 2;
        tapAndWait(40, y);
        assertTrue(a.getRecording().getLevelHistoryTimeScale() != 1
                || (Boolean) ReflectionHelpers.getField(v, "mFlashError"));
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.await(3000, () -> v.getNumPanelsToDraw() > 0);
    }
}
