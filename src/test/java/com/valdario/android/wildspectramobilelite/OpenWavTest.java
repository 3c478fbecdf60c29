/*
 * Tests that a generated WAV handed to the main screen by another app is read, analysed and made
 * playable. The writeWav helper builds a mono tone file, and opens() starts the activity with an
 * intent and waits for reading and the spectrogram to finish. opens() then checks the sample
 * count, the spectrum peak and the play button. The remaining tests turn on two static display
 * preferences around one open, and check that a content URI with no MIME type produces the
 * read-error dialog.
 */
package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Another app hands the main screen a WAV: VIEW a file, EDIT a content stream, SEND a stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPreparingActivity.class)
public class OpenWavTest {
    private static final int RATE = 8000;                    // the default sample rate
    private static final int SAMPLES = 128 * 100;            // 100 half transforms of 256 frames
    /**
     * 40 * 8000 / 256 is exactly 1250, so the tone sits on the centre of bin 40 and its energy
     * does not spread into the neighbouring bins.
     */
    private static final double TONE_HZ = 40 * RATE / 256.0; // bin 40: 1250 Hz

    /** A mono PCM WAV of the tone, 1 (unsigned) or 2 bytes a sample, little endian (RIFF). */
    private static File writeWav(int bytes) throws Exception {
        // The canonical header is 44 bytes, so 2-byte samples give 44 + 2 * 12800 = 25644 bytes in
        // total.
        ByteBuffer b = ByteBuffer.allocate(44 + bytes * SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        b.put("RIFF".getBytes()).putInt(36 + bytes * SAMPLES).put("WAVE".getBytes());
        // Format 1 is PCM with one channel; byte rate and block align are just bytes per sample
        // times RATE and times one channel.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(RATE).putInt(bytes * RATE).putShort((short) bytes).putShort((short) (8 * bytes));
        b.put("data".getBytes()).putInt(bytes * SAMPLES);
        for (int n = 0; n < SAMPLES; n++) {
            double v = Math.sin(2 * Math.PI * TONE_HZ * n / RATE);
            // 8-bit samples are unsigned around 128, so 128 ± 47 stays in 81..175; 16-bit samples
            // are signed with a peak of ±12000.
            if (bytes == 1) b.put((byte) (128 + 47 * v)); else b.putShort((short) (12000 * v));
        }
        File f = Files.createTempFile("tone", ".wav").toFile();
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** Starts the main screen with the intent and checks the handed-over WAV is shown. */
    private static void opens(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        Recording r = a.getRecording();
        // Reading and spectrum computation run asynchronously, so the test waits for a non-zero
        // length and a fully calculated spectrogram.
        Harness.await(5000, () -> r.getRecordingLength() != 0
                && r.getSpectrogram().getFractionSpectrogramCalculated() >= 1f);
        assertEquals(SAMPLES, r.getRecordingLength());
        // The spectra skipped while reading are all computed in the background.
        assertEquals(1f, r.getSpectrogram().getFractionSpectrogramCalculated(), 0f);
        assertEquals("nothing is left to compute", r.getSpectrogram().getWidth(), r.getSpectrogram().getNextDirtySpectrumPos(0));
        float[] s = r.getSpectrumf();
        int peak = 0;
        // Picks the index of the largest value; on a tie the first index is kept.
        for (int i = 0; i < s.length; i++) if (s[i] > s[peak]) peak = i;
        assertEquals("the spectrum peaks at the tone", 40, peak);
        assertTrue("what was read can be played", a.findViewById(R.id.togglePlay).isEnabled());
        // Tears the activity down so each call starts from a fresh instance.
        c.pause().stop().destroy();
    }

    @Test
    public void viewFileEditContentAndSendStreamEachOpenTheWav() throws Exception {
        File wav = writeWav(2);
        Uri file = Uri.fromFile(wav);

        opens(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "audio/wav"));
        // Same tone at 8 bits: the peak must still be bin 40.
        opens(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writeWav(1)), "audio/wav"));

        // A content: URI is read as a stream (Read.readStream).
        Uri content = Uri.parse("content://com.example.recorder/recordings/7");
        // Robolectric's shadow resolver serves this stream for the URI, so no real provider is
        // needed.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(content, new FileInputStream(wav));
        opens(new Intent(Intent.ACTION_EDIT).setDataAndType(content, "audio/wav"));

        // SEND carries the URI in EXTRA_STREAM instead of the intent data.
        opens(new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, file));
    }

    @Test
    public void wavOpenedWithBeatCounterAndIntegratedSpectraShownIsDrawnWhole() throws Exception {
        // These are static fields shared across tests, so they are saved here and restored in the
        // finally block.
        int beats = PreferencesActivity.mShowBeats, integrated = PreferencesActivity.mShowIntegratedSpectra;
        PreferencesActivity.mShowBeats = PreferencesActivity.mShowIntegratedSpectra = 1;
        try {
            opens(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writeWav(2)), "audio/wav"));
        } finally {
            PreferencesActivity.mShowBeats = beats;
            PreferencesActivity.mShowIntegratedSpectra = integrated;
        }
    }

    @Test
    public void contentWithoutATypeIsRefusedWithTheReadError() throws Exception {
        Uri content = Uri.parse("content://com.example.recorder/recordings/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(content, new FileInputStream(writeWav(2)));
        // Data without a type, unlike the EDIT case above, which set "audio/wav".
        ActivityController<MainActivity> c =
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup();
        Harness.run(200);
        String error = null;
        // Scans every dialog shown; if none is titled Error, error stays null and the assert
        // fails.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if ("Error".equals(String.valueOf(shadowOf(d).getTitle())))
                error = ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
        // The exact text, including the double space and the trailing newline, must match.
        assertEquals("File read failed.  Sorry\n", error);
        c.pause().stop().destroy();
    }
}
