package com.valdario.android.wildspectramobilelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: a microphone tone, the main screen, and time for the app's threads. */
final class Harness {
    private Harness() {}

    /** Feeds the microphone stand-in a sine of the given frequency, paced like a real microphone. */
    static void feedTone(final double freqHz) {
        final long[] n = {0};   // the stand-in asks for a new source on every read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++, n[0]++)
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * freqHz * n[0] / rate));
                try { Thread.sleep(1000L * size / rate); } catch (InterruptedException e) { }
                return size;
            }
        });
    }

    /** Runs the main looper and the app's own threads for about ms milliseconds. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs as run(50) does until done holds or about maxMs milliseconds have passed. */
    static void await(long maxMs, BooleanSupplier done) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) run(50);
    }

    /** Starts the main screen from the launcher and closes the first-start Welcome dialog. */
    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
        Dialog welcome = ShadowDialog.getLatestDialog();
        if (welcome != null && welcome.isShowing())
            welcome.findViewById(R.id.OK).performClick();
        run(100);
        return c;
    }
}
