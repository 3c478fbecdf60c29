/*
 * Drives MainActivity's record and play buttons under Robolectric and reads back the Recording,
 * Spectrogram, PlayBack and drawn MainView to check what was captured and played. Sound comes in
 * through ShadowAudioRecord, either from Harness.feedTone or from feedFast, and goes out through
 * the Speaker shadow. Speaker's static rate and peak are cleared before each test and checked
 * after playback. Several tests first record about a second in loop mode with recordOneSecond and
 * then work on that recording. Tests that change PreferencesActivity statics put them back in a
 * finally block so later tests see the defaults.
 */
package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** Recording (loop and to the end), playback (play, loop, rewind, settings) and keeping the recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RecordPlayTest.Speaker.class, ShadowPreparingActivity.class})
public class RecordPlayTest {
    /**
     * ShadowAudioTrack hands on byte writes only; the app writes shorts. This speaker also takes
     * those, notes the loudest sample and the rate, and plays them at the track's pace.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static and volatile: they are written by whichever thread writes to the track and read
         * by the test thread. peak only grows until reset clears it.
         */
        static volatile int rate, peak;
        /**
         * The AudioTrack this shadow stands in for; its sample rate is the one the app chose,
         * including any playback speed scaling.
         */
        @RealObject AudioTrack track;

        /**
         * Takes the place of the native short write. It records the rate, keeps the largest
         * absolute sample, then sleeps for the playing time of n frames, so the playback position
         * advances at the track's real pace. For example, 800 frames at 8000 Hz sleep 100 ms.
         */
        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            rate = track.getSampleRate();
            for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(data[off + i]));
            // An interrupt only cuts the sleep short; the write still reports all n samples as
            // taken.
            try { Thread.sleep(1000L * n / rate); } catch (InterruptedException e) { }
            return n;
        }
    }

    // HALF is the hop between spectrogram columns, half a 256-frame transform, so column c starts
    // at sample c * HALF. The tests rely on this when comparing width * HALF with the recording
    // length and positions with columns.
    private static final int RATE = 8000, HALF = 128;   // Lite defaults: 8000 Hz, 256-frame transforms

    @Before
    public void reset() {
        // Static fields outlive a test in the same JVM, so a peak from an earlier playback would
        // otherwise leak into the next check.
        Speaker.rate = Speaker.peak = 0;
    }

    /**
     * The microphone at eight times real time, so a 10 s buffer fills in about 1.3 s. The stand-in
     * asks the provider for a new source on every read, so the sample count lives out here.
     */
    private interface Signal { short at(long n); }
    private static void feedFast(Signal s) {
        long[] n = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = s.at(n[0]++);
                try { Thread.sleep(1000L * size / RATE / 8); } catch (InterruptedException e) { }
                return size;
            }
        });
    }
    // Amplitude 12000 is the peak the playback test expects at 100% amplification; at 200% it
    // becomes 24000.
    private static Signal tone(double hz) {
        return n -> (short) (12000 * Math.sin(2 * Math.PI * hz * n / RATE));
    }

    // Returns the index of the largest value. On ties the first index wins, and an all-equal or
    // empty array gives 0.
    private static int peakBin(int[] spectrum) {
        int best = 0;
        for (int i = 0; i < spectrum.length; i++) if (spectrum[i] > spectrum[best]) best = i;
        return best;
    }

    /** Palette index nearest to a pixel (the spectrogram bitmap is RGB_565). */
    private static int level(int[] palette, int c) {
        int best = 0; long bestD = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int p = palette[i];
            // Squared distance over the red, green and blue bytes. RGB_565 rounds each channel, so
            // a pixel rarely equals a palette entry exactly and the nearest entry is taken
            // instead. The alpha byte is masked off.
            long dr = ((p >> 16) & 255) - ((c >> 16) & 255), dg = ((p >> 8) & 255) - ((c >> 8) & 255), db = (p & 255) - (c & 255);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private static void waitFor(MainActivity a, MainActivity.State s, long maxMs) {
        // The assertion after the wait makes a timeout fail with the expected and actual state.
        Harness.await(maxMs, () -> a.getState() == s);
        assertEquals(s, a.getState());
    }

    /** Records about a second in a loop and stops: the activity with a recording, paused. */
    private static MainActivity recordOneSecond(ActivityController<MainActivity> c) {
        MainActivity a = c.get();
        // The same toggle starts and stops loop recording. The second click comes about a second
        // later, and the state is checked after a further 300 ms.
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(1000);
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(300);
        assertEquals(MainActivity.State.PAUSED, a.getState());
        assertTrue(a.getRecording().getRecordingLength() > 0);
        return a;
    }

    @Test
    public void recordInALoopShowsTheToneAndStopsWithWhatWasHeard() {
        Harness.feedTone(1000);                      // bin 1000 / (8000 / 256) = 32
        MainActivity a = Harness.startMain().get();
        long t0 = System.currentTimeMillis();
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(1500);
        assertEquals(MainActivity.State.RECORDING_FOREVER, a.getState());
        Recording r = a.getRecording();
        assertEquals(2, r.mSpectrumMethod);          // the dB spectrum is shown quantized
        assertEquals(32, peakBin(r.getSpectrumQuant()));

        Spectrogram sp = r.getSpectrogram();
        Bitmap bm = sp.getSpectrogramBM();
        int[] palette = sp.getColorScheme().mPalette;
        // next is the column the next spectrum goes to, so next - 12 up to next - 3 are ten
        // columns already drawn.
        int next = sp.getNextSpectrumPos(), brightestRow = 0, brightest = -1, far = 0;
        for (int col = next - 12; col < next - 2; col++)  // recent columns; a slow host may skip some
            for (int y = 0; y < bm.getHeight(); y++) {
                int v = level(palette, bm.getPixel(col, y));
                if (v > brightest) { brightest = v; brightestRow = y; }
                // The row of bin 100 is far above the tone's bin 32, so with a pure 1 kHz input it
                // must stay at palette level 0.
                if (y == bm.getHeight() - 1 - 100) far = Math.max(far, v);
            }
        assertTrue(brightest > 100);
        // Row 0 is the top (highest bin); the native canvas smears points over a neighbouring row.
        assertEquals(32, bm.getHeight() - 1 - brightestRow, 1);
        assertEquals(0, far);

        a.findViewById(R.id.toggleRecordForever).performClick();
        // Elapsed time is taken at the stop click. The recording must exceed one second and may
        // run at most 0.3 s past that wall time.
        double secs = (System.currentTimeMillis() - t0) / 1000.0;
        Harness.run(300);
        assertEquals(MainActivity.State.PAUSED, a.getState());
        assertFalse(r.getCurrentlyRecording());
        // Recording length is in samples; dividing by 8000 gives seconds.
        double recorded = r.getRecordingLength() / (double) RATE;
        assertTrue("recorded " + recorded + " s of " + secs, recorded > 1.0 && recorded <= secs + 0.3);
        assertTrue(a.findViewById(R.id.togglePlay).isEnabled());
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void aViewNarrowerThanThe256ColourPaletteRecordsToo() {
        Harness.feedTone(1000);                      // the intensity legend is as wide as the view
        // Checks the precondition: with the w240dp qualifier the view really is narrower than the
        // 256-entry palette.
        assertTrue(recordOneSecond(Harness.startMain()).getMainView().getWidth() < 256);
    }

    @Test
    public void recordToTheEndStopsByItselfWithTheTenSecondBuffer() {
        feedFast(tone(2000));                        // bin 64
        MainActivity a = Harness.startMain().get();
        a.findViewById(R.id.toggleRecordToEnd).performClick();
        Harness.run(300);
        assertEquals(MainActivity.State.RECORDING_TO_END, a.getState());
        // Five seconds is ample because feedFast fills the 10 s buffer in about 1.3 s of wall
        // time.
        waitFor(a, MainActivity.State.PAUSED, 5000);
        Recording r = a.getRecording();
        assertEquals(10.0, r.getRecordingDurationSecs(), 0);
        // A full buffer holds exactly one hop per spectrogram column.
        assertEquals(r.getSpectrogram().getWidth() * HALF, r.getRecordingLength());
        // 10 s at 8000 Hz is 80000 samples; the tolerance is 800.
        assertEquals(10.0, r.getRecordingLength() / (double) RATE, 0.1);
        assertEquals(64, peakBin(r.getSpectrumQuant()));
    }

    @Test
    public void aRecordingThatWrappedIsPutBackInTimeOrder() {
        feedFast(n -> (short) (n % 20000));          // a ramp: each sample one more than the last
        MainActivity a = Harness.startMain().get();
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(2000);                           // about 16 s of sound in the 10 s buffer
        a.findViewById(R.id.toggleRecordForever).performClick();
        Harness.run(300);
        Recording r = a.getRecording();
        assertEquals(r.getSpectrogram().getWidth() * HALF, r.getRecordingLength());
        short[] s = r.getRecordingDesc().mRecordingSrt;
        // The ramp steps by one modulo 20000, so the reset from 19999 to 0 still counts as one: (0
        // - 19999 + 20000) % 20000 = 1. A seam where the circular buffer was not rotated back into
        // time order gives any other difference.
        for (int k = 1; k < s.length; k++)
            if ((s[k] - s[k - 1] + 20000) % 20000 != 1) fail("out of order at " + k + ": " + s[k - 1] + ", " + s[k]);
    }

    @Test
    public void octaveBandsAboveAStartFrequencyAreRecordedWithBeatsAndIntegratedSpectra() {
        // The four statics are saved so the finally block can restore them even when an assertion
        // fails.
        int type = PreferencesActivity.mSpectrumType, start = PreferencesActivity.mSpectrogramStartBin;
        int beats = PreferencesActivity.mShowBeats, integrated = PreferencesActivity.mShowIntegratedSpectra;
        PreferencesActivity.mSpectrumType = 3;              // octave bands
        PreferencesActivity.mSpectrogramStartBin = 32;      // from 1 kHz
        PreferencesActivity.mShowBeats = PreferencesActivity.mShowIntegratedSpectra = 1;
        try {
            Harness.feedTone(1000);
            MainActivity a = Harness.startMain().get();
            a.findViewById(R.id.toggleRecordForever).performClick();
            Harness.run(1000);
            // One second at 8000 Hz with 128-sample hops is about 62 columns, so more than 30
            // shows spectra kept arriving in this mode.
            assertTrue(a.getRecording().getSpectrogram().getNextSpectrumPos() > 30);
            a.findViewById(R.id.toggleRecordForever).performClick();
            Harness.run(300);
        } finally {
            PreferencesActivity.mSpectrumType = type;
            PreferencesActivity.mSpectrogramStartBin = start;
            PreferencesActivity.mShowBeats = beats;
            PreferencesActivity.mShowIntegratedSpectra = integrated;
        }
    }

    @Test
    public void aGainMarkOrASkipAtTheLastColumnWrapsToTheStart() {
        Harness.feedTone(1000);
        Recording r = recordOneSecond(Harness.startMain()).getRecording();
        Spectrogram s = r.getSpectrogram();
        // The whole spectrogram must be computed before init reuses it, so no background
        // computation overlaps the manual steps below.
        Harness.await(2000, () -> s.getFractionSpectrogramCalculated() >= 1f);
        int w = s.getWidth(), y = s.getHeight() / 2;
        // lo is all zeros and hi, once filled, all 255: the quietest and loudest quantized
        // spectra.
        int[] lo = new int[r.getSpectrumQuant().length], hi = new int[lo.length];
        java.util.Arrays.fill(hi, 255);
        s.init();                                    // a new recording, driven as the recording thread does
        // After skipping w - 1 columns the next spectrum would land on the last column.
        s.skipSpectra(w - 1);
        // One below getInvGain(0), so the gain changes and a mark column is due before the next
        // spectrum.
        s.changeGainWhileRecording(s.getInvGain(0) - 1);
        s.addSpectrum(null, lo);                     // its mark takes the last column, the spectrum column 0
        // A trim of 0 to w means the whole width is in use, as for a recording that wrapped.
        assertArrayEquals("the recording wrapped", new int[]{0, w}, s.getTrim());

        s.init();
        s.addSpectrum(null, hi);                     // column 0
        s.skipSpectra(w - 3);
        s.addSpectrum(null, lo);                     // column w - 2
        // These two skips cover column w - 1 and then wrap onto column 0, which already holds the
        // bright hi spectrum.
        s.skipSpectra(2);                            // columns w - 1 and 0
        assertEquals("column 0 is to be computed again", 0, s.getNextDirtySpectrumPos(0));
        // The overwritten column 0 must now look like column w - 2, the last spectrum written,
        // rather than keep the bright one.
        assertEquals("and is filled as skipped", s.getSpectrogramBM().getPixel(w - 2, y), s.getSpectrogramBM().getPixel(0, y));
    }

    @Test
    public void playLoopedPlayAndRewindMoveThePlaybackPosition() {
        Harness.feedTone(1000);
        MainActivity a = recordOneSecond(Harness.startMain());
        PlayBack p = a.getPlayback();
        int length = a.getRecording().getRecordingLength();

        a.findViewById(R.id.togglePlay).performClick();
        Harness.run(400);
        assertEquals(MainActivity.State.PLAYING, a.getState());
        int pos = p.getCurrentPosition(), x = markerX(a);
        assertTrue(pos > 0 && pos < length);
        // The marker's column should match the play position divided by the 128-sample hop, within
        // three pixels.
        assertEquals(pos / HALF, x, 3);
        Harness.run(200);
        assertTrue(p.getCurrentPosition() > pos);
        assertTrue(markerX(a) > x);
        assertEquals(RATE, Speaker.rate);
        // The speaker saw the recording's 8000 Hz rate and the tone's 12000 amplitude, within 100.
        assertEquals(12000, Speaker.peak, 100);

        a.findViewById(R.id.togglePlay).performClick();  // pause mid-way, then rewind
        Harness.run(100);
        assertEquals(MainActivity.State.PAUSED, a.getState());
        assertTrue(p.getCurrentPosition() > 0);
        a.findViewById(R.id.rewind).performClick();
        // Rewind is checked straight after the click, without running the looper.
        assertEquals(0, p.getCurrentPosition());

        a.findViewById(R.id.togglePlay).performClick();  // plays to the end and stops
        waitFor(a, MainActivity.State.PAUSED, 3000);
        // Unlooped play stops exactly at the last recorded sample.
        assertEquals(length, p.getCurrentPosition());

        a.findViewById(R.id.toggleLoopedPlay).performClick();
        int last = 0;
        boolean wrapped = false;
        for (int i = 0; i < 30 && !wrapped; i++) {
            Harness.run(100);
            int now = p.getCurrentPosition();
            // A wrap is the first reading lower than the one before it, meaning the loop went back
            // to the start. It is tried for at most 30 steps of 100 ms.
            wrapped = now < last;
            last = now;
        }
        assertTrue(wrapped);
        assertEquals(MainActivity.State.PLAYING_LOOP, a.getState());
        a.findViewById(R.id.toggleLoopedPlay).performClick();
        Harness.run(200);
        assertEquals(MainActivity.State.PAUSED, a.getState());
    }

    /** The column of the playback marker (a light line) on the drawn spectrogram, or -1. */
    private static int markerX(MainActivity a) {
        MainView v = a.getMainView();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        android.graphics.Rect b = v.getSpectrogramBounds();
        // Taking the minimum of the three channels as grey scores only light, near-neutral pixels.
        // A column must beat 0x60 to count, so with no such pixel the method returns -1. The
        // result is relative to the bounds' left edge, and the scan starts one pixel in.
        int y = b.top + 20, best = -1, bestGrey = 0x60;  // a row far above the tone
        for (int x = b.left + 1; x < b.right; x++) {
            int c = bm.getPixel(x, y), grey = Math.min((c >> 16) & 255, Math.min((c >> 8) & 255, c & 255));
            if (grey > bestGrey) { bestGrey = grey; best = x - b.left; }
        }
        return best;
    }

    @Test
    public void playingASelectionStartsAtItsStartAndStopsAtItsEnd() {
        Harness.feedTone(1000);
        MainActivity a = recordOneSecond(Harness.startMain());
        PlayBack p = a.getPlayback();
        MainView v = a.getMainView();
        v.select(20, 40);                                 // columns, as a long press leaves them
        android.graphics.Rect b = v.getSpectrogramBounds();
        v.setPlayBackPosFromPixel(b.left + 5, b.top + 10);   // a tap before the selection
        // A tap 5 pixels into the spectrogram sets column 5, which is sample 5 * 128 = 640.
        assertEquals(5 * HALF, p.getCurrentPosition());

        a.findViewById(R.id.togglePlay).performClick();
        Harness.run(100);
        // Playback jumps forward to the selection's start, 20 * 128 = 2560, rather than playing
        // from the tapped position.
        assertTrue("played from " + p.getCurrentPosition() / HALF, p.getCurrentPosition() >= 20 * HALF);
        waitFor(a, MainActivity.State.PAUSED, 2000);
        // It stops at the selection's end column, 40 * 128 = 5120.
        assertEquals(40 * HALF, p.getCurrentPosition());
    }

    @Test
    public void playbackSettingsChangeAmplificationAndSpeedAndResetRestoresThem() {
        Harness.feedTone(1000);
        MainActivity a = recordOneSecond(Harness.startMain());
        Dialog d = openPlaybackSettings(a);
        ((SeekBar) d.findViewById(R.id.amplification)).setProgress(8);   // 200%
        ((SeekBar) d.findViewById(R.id.samplingRate)).setProgress(5);    // 50%
        d.findViewById(R.id.OK).performClick();
        assertFalse(d.isShowing());
        assertEquals(2.0f, a.getPlayback().getSettings().amplification, 0);
        assertEquals(0.5f, a.getPlayback().getSettings().samplingRateScalar, 0);

        a.findViewById(R.id.togglePlay).performClick();
        Harness.run(400);
        // A speed of 50% halves the track rate from 8000 to 4000 Hz.
        assertEquals(RATE / 2, Speaker.rate);
        // An amplification of 200% doubles the tone's 12000 peak; the tolerance is 200.
        assertEquals(24000, Speaker.peak, 200);
        a.findViewById(R.id.togglePlay).performClick();
        Harness.run(100);

        d = openPlaybackSettings(a);
        assertEquals(8, ((SeekBar) d.findViewById(R.id.amplification)).getProgress());
        d.findViewById(R.id.Reset).performClick();
        // From the asserts, amplification progress 4 gives 1.0 and 8 gives 2.0, while speed
        // progress 5 gives 0.5 and 10 gives 1.0. Reset moves both bars to the 1.0 positions.
        assertEquals(4, ((SeekBar) d.findViewById(R.id.amplification)).getProgress());
        assertEquals(10, ((SeekBar) d.findViewById(R.id.samplingRate)).getProgress());
        d.findViewById(R.id.OK).performClick();
        assertEquals(1.0f, a.getPlayback().getSettings().amplification, 0);
        assertEquals(1.0f, a.getPlayback().getSettings().samplingRateScalar, 0);
    }

    private static Dialog openPlaybackSettings(MainActivity a) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        // The menu item is matched by its title text; if several match, the last one wins.
        for (int i = 0; i < menu.size(); i++)
            if (a.getString(R.string.menu_playbackSettings).equals(menu.getItem(i).getTitle().toString())) item = menu.getItem(i);
        assertTrue(item.isVisible() && item.isEnabled());
        assertTrue(a.onOptionsItemSelected(item));
        Harness.run(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void theRecordingSurvivesAConfigurationChangeAndARestart() {
        Harness.feedTone(1000);
        ActivityController<MainActivity> c = Harness.startMain();
        MainActivity a = recordOneSecond(c);
        Recording r = a.getRecording();
        int length = r.getRecordingLength();

        c.recreate();                                 // e.g. a rotation: retained state
        Harness.run(200);
        MainActivity b = c.get();
        assertNotSame(a, b);
        // recreate keeps the very same Recording object, not a copy.
        assertSame(r, b.getRecording());
        assertEquals(length, r.getRecordingLength());
        assertTrue(b.findViewById(R.id.togglePlay).isEnabled());
        b.findViewById(R.id.togglePlay).performClick();   // the playback reports to the new activity
        Harness.run(300);
        assertEquals(MainActivity.State.PLAYING, b.getState());
        assertTrue(b.getPlayback().getCurrentPosition() > 0);
        b.findViewById(R.id.togglePlay).performClick();
        Harness.run(100);

        Bundle saved = new Bundle();                  // the system restarts the activity
        // The state is saved after pause and before stop, the order Android follows when it
        // restarts an activity.
        c.pause().saveInstanceState(saved).stop();
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup(saved);
        Harness.run(200);
        MainActivity n = c2.get();
        // The brand-new activity built from the bundle still gets the same Recording instance.
        assertSame(r, n.getRecording());
        assertEquals(length, n.getRecording().getRecordingLength());
        assertTrue(n.findViewById(R.id.togglePlay).isEnabled());
        assertTrue(b.isFinishing());
        // Both controllers are torn down so no activity from this test lives on into the next.
        c2.pause().stop().destroy();
        c.destroy();
    }
}
