/*
 * Streams a recording's stored samples to an AudioTrack on a background thread started by play,
 * one chunk of getTransformHalfFrames samples at a time. Positions are sample indices into the
 * recording buffer, while trim and selection bounds are spectrogram columns, each worth
 * getTransformHalfFrames samples. mPlaybackPos is shared by the UI-side methods and the playback
 * thread, which keeps writing while the owner reports PLAYING or PLAYING_LOOP. cleanStop ends a
 * running play by clicking the togglePlay button on the UI thread and polling until the thread
 * sets mAudioTrack to null.
 */
package com.valdario.android.wildspectramobilelite;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Plays back a recording.
*/
public class PlayBack {

    private static Logger mLogger = new Logger("PB");

    private MainActivity mOwner = null;
    private MainView mMainView = null;
    private Recording mRecording = null;
    private Settings mSettings = new Settings();

    private AudioTrack mAudioTrack = null;
    private int mBufferBytes = 0;
    private int mNumChannels = 1;

    /**
     * Sample index of the next chunk to play; with 256 half-frames per column, column 40 maps to
     * position 10240. Both the UI-side methods and the playback thread write it.
     */
    private int mPlaybackPos = 0;
    private short[] mRecordingBuffer = null;
    private int mPlaybackChunkSize = 0;

    private boolean mLoop = false;

    /**
     * Read by play: an amplification of exactly 1.0 skips per-sample scaling, and
     * samplingRateScalar multiplies the recording's rate when the AudioTrack is created.
     */
    public static class Settings {
        float amplification = 1.0f;
        float samplingRateScalar = 1.0f;

        Settings() { }

        void setAmplification(float amp) { amplification = amp; };
        void setSamplingRateScalar(float src) { samplingRateScalar = src; };
    }

    public PlayBack(MainActivity owner, Recording recording, int numChannels) {
        mOwner = owner;
        mMainView = mOwner.getMainView();
        mRecording = recording;
        mNumChannels = numChannels;
    }

    public void destroy() {
        if (mAudioTrack != null)
            mAudioTrack.release();
        mAudioTrack = null;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public int getCurrentPosition() {
        return mPlaybackPos;
    }

    public void setOwner(MainActivity owner) {
        mOwner = owner;
    }

    public void rewindRecording() {
        mPlaybackPos = 0;
    }

    public void rewindSelection(boolean scrollToSelectionStart) {
        Spectrogram spectrogram = mRecording.getSpectrogram();
        if (spectrogram == null)
            return;
        int selectionStart = spectrogram.getSelection()[0];
        int trimStart = spectrogram.getTrim()[0];
        if (selectionStart == -1) {
            mPlaybackPos = trimStart * mRecording.getTransformHalfFrames();
        }
        else {
            mPlaybackPos = (selectionStart * mRecording.getTransformHalfFrames());
        }
        if (scrollToSelectionStart) {
            int relPosition = (selectionStart == -1 ? trimStart : selectionStart) - spectrogram.getScrollPos();
            // A selection start of -1 means no selection, so the trim start is used. Scrolling
            // happens only when that column is within 10 columns of the left edge or past the
            // visible panels' total width minus 10. With a selection the view lands 10 columns
            // before it but never before the trim start: selection 100 with trim 0 scrolls to 90.
            if (relPosition < 10 || relPosition > mOwner.getMainView().getNumPanelsToDraw() * mOwner.getMainView().getSpectrogramBounds().width()-10)
                spectrogram.setScroll(selectionStart == -1
                        ? Math.max(mPlaybackPos / mRecording.getTransformHalfFrames(), trimStart)
                        : Math.max(mPlaybackPos / mRecording.getTransformHalfFrames() - 10, trimStart));
        }
    }

    /**
     * Clamps the position to the trimmed span, from trim start times half-frames up to that plus
     * the recording length; with trim start 2, 256 half-frames and length 5000, a request for 9000
     * becomes 5512.
     */
    public void movePosTo(int newPos) {
        mPlaybackPos = newPos;
        if (mPlaybackPos < mRecording.getSpectrogram().getTrim()[0] * mRecording.getTransformHalfFrames())
            mPlaybackPos = mRecording.getSpectrogram().getTrim()[0] * mRecording.getTransformHalfFrames();
        else if (mPlaybackPos > mRecording.getSpectrogram().getTrim()[0] * mRecording.getTransformHalfFrames() + mRecording.getRecordingLength())
            mPlaybackPos = mRecording.getSpectrogram().getTrim()[0] * mRecording.getTransformHalfFrames() + mRecording.getRecordingLength();
    }

    public void play(boolean loop) {
        mLogger.v(1, "play", (loop ? "loop" : "no loop"));
        mLoop = loop;
        mMainView = mOwner.getMainView();
        int sampleRate = mRecording.getRecordingDesc().mSampleRate;  //  Hz
        short sampleBytes = mRecording.getRecordingDesc().mSampleBytes;
        short[] recordingBuffer = mRecording.getRecordingDesc().mRecordingSrt;
        int playbackChunkSize = mRecording.getTransformHalfFrames();  // play shorts

        // One channel gives mono and any other count stereo; one byte per sample gives 8-bit PCM
        // and any other width 16-bit.
        int channelConfig = mNumChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int audioEncoding = sampleBytes == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

        // Scale the play back sampling rate
        sampleRate = (int)(sampleRate * mSettings.samplingRateScalar);
        // The rate is scaled before the buffer size is requested, so a 44100 Hz recording with
        // scalar 0.5 plays at 22050 Hz. A negative result is an error code, and then no track or
        // thread is created.
        final int minBufferBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
        if (minBufferBytes < 0) {
            mLogger.v(-1, "AudioTrack.getMinBufferSize", "Error: " + minBufferBytes);
            mAudioTrack = null;
            Toast.makeText(mOwner, "Failed to initialize playback routines", Toast.LENGTH_LONG).show();
        }
        else {
            mBufferBytes = mRecording.getNumBufferBytes(minBufferBytes);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, audioEncoding, mBufferBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.setStereoVolume(1.0f, 1.0f);

            mRecordingBuffer = recordingBuffer;
            mPlaybackChunkSize = playbackChunkSize;

            Spectrogram spectrogram = mRecording.getSpectrogram();
            int[] trim = spectrogram.getTrim();
            int recordingNumFrames = mRecording.getRecordingLength();
            // Playback ends at the trimmed recording's end, or at the selection end column when
            // that is not -1. The check below also rewinds when less than one chunk remains before
            // the end, so a play that already finished starts again from the selection start.
            int playEndPos = trim[0] * mRecording.getTransformHalfFrames() + recordingNumFrames;
            int selectionEnd = mRecording.getSpectrogram().getSelection()[1];
            if (selectionEnd != -1)
                playEndPos = selectionEnd * mRecording.getTransformHalfFrames();
            // If position not in selection, reset position to beginning of selection
            if (mPlaybackPos < spectrogram.getSelection()[0] * mRecording.getTransformHalfFrames() || mPlaybackPos >= playEndPos-mPlaybackChunkSize)
                rewindSelection(true);

            // The thread works out the end position again from the same spectrogram state, then
            // starts the track and holds the screen lock until its loop ends.
            Thread playbackThread = new Thread(new Runnable() {
                public void run() {
                    Spectrogram spectrogram = mRecording.getSpectrogram();
                    int[] trim = spectrogram.getTrim();
                    int recordingNumFrames = mRecording.getRecordingLength();
                    int playEndPos = trim[0] * mRecording.getTransformHalfFrames() + recordingNumFrames;
                    int selectionEnd = spectrogram.getSelection()[1];
                    if (selectionEnd != -1)
                        playEndPos = selectionEnd * mRecording.getTransformHalfFrames();

                    //Start AudioTrack
                    mAudioTrack.play();

                    int numShortsWritten = 0;
                    mLogger.v(1, "play", "Start " + mPlaybackPos + "  " + recordingNumFrames +
                            "  " + playEndPos);

                    mOwner.lockScreen();

                    // Start PlayBack
                    final short[] playbackBuffer = new short[mPlaybackChunkSize];
                    int numChunksWritten = 0;
                    while (mOwner.getState() == MainActivity.State.PLAYING || mOwner.getState() == MainActivity.State.PLAYING_LOOP) {
                        // Copies the chunk starting at mPlaybackPos into a separate buffer, so
                        // amplification never alters the recording itself.
                        System.arraycopy(mRecordingBuffer, mPlaybackPos, playbackBuffer, 0, mPlaybackChunkSize);

                        // Scale the amplified playback
                        if (mSettings.amplification != 1.0f) {
                            for (int kk = 0; kk < mPlaybackChunkSize; kk++) {
                                // Products beyond the short range are clipped: 20000 * 2.0
                                // gives 40000, played as 32767.
                                playbackBuffer[kk] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, playbackBuffer[kk] * mSettings.amplification));
                            }
                        }
                        numShortsWritten = mAudioTrack.write(playbackBuffer, 0, mPlaybackChunkSize);

                        ++numChunksWritten;
                        // A write count of zero is only logged; the position still advances by a
                        // whole chunk.
                        if (numShortsWritten == 0) {
                            mLogger.v(0, "play", mPlaybackPos + "  " + recordingNumFrames +
                                    "  " + playEndPos + "  " + mPlaybackChunkSize + "  " + numShortsWritten);
                        }
                        mPlaybackPos += mPlaybackChunkSize;

                        // At the end, looping rewinds to the selection start and resets the view's
                        // marker; otherwise the loop exits. It also exits once the owner's state
                        // leaves both playing states.
                        if (mPlaybackPos >= playEndPos) {
                            if (mLoop) {
                                //Reset and start PlayBack
                                rewindSelection(true);
                                mMainView.resetPlaybackMarkerPos();
                            } else {
                                break;
                            }
                        }
                    }

                    // The track is released and set to null before the owner is notified, and that
                    // null is what cleanStop waits for as the sign that the thread has finished.
                    mOwner.unlockScreen();

                    // Stop AudioTrack
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                    mOwner.notifyPlaybackCompleted();

                    mLogger.v(-1, "play", "End " + numChunksWritten + "  " + mPlaybackPos + "  " + recordingNumFrames +
                            "  " + playEndPos);
                }
            });
            playbackThread.start();
            Logger.indent(-1);
        }
    }

    /**
     * Acts only while a track exists. The togglePlay click is posted to the UI thread, and this
     * method then waits for the playback thread to clear mAudioTrack.
     */
    public void cleanStop() {
        mLogger.v(1, "cleanStop", " ");
        if (mAudioTrack != null) {
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    ((ImageButton)mOwner.findViewById(R.id.togglePlay)).performClick();
                }
            });
            // Now wait until the playback thread cleans up and exits
            long startTime = Calendar.getInstance().getTimeInMillis();
            // Checks every 20 ms for at most 5000 ms; if the track is still set after that, it
            // logs and returns without waiting any longer.
            while (mAudioTrack != null && Calendar.getInstance().getTimeInMillis() - startTime < 5000) {
                try {
                    mLogger.v(0, "cleanStop", "Sleeping...");
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
            if (mAudioTrack != null)
                mLogger.v(0, "cleanStop", "Finishing without waiting for playback to settle!!!");
        }
        Logger.indent(-1);
    }
}
