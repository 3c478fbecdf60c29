package com.valdario.android.wildspectramobilelite;

/**
 * Holds one recording's sample ring buffer and runs beat detection on its spectra, plus the data
 * for the waveform and integrated-spectrum plots.
 */
public class Recording {

    // Enums
    public enum Beat {
        DEFAULT, START, END
    }

    // Members
    public int mSpectrumMethod = 0;
    private Logger mLogger = new Logger("Rec");
    /**
     * Seconds between consecutive spectra; a spectrum count times this gives elapsed time.
     */
    private double mHalfTransformDurationSecs = 0.0;
    private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short) PreferencesActivity.mNumChannels,
            PreferencesActivity.mSampleRate, (short) PreferencesActivity.mSampleBytes, null, null);
    private int mRecordingEndPos = 0;

    private float[] mBufferForPlottingFlt = null;

    private int mNumSpectraInHistory = 0;
    private int[] mTotalSpectraQuantValueHistoryExtended = null;
    private float mMeanTotalSpectraValueBrief = 0.0f;
    private boolean mWaitingForNextBeatToStart = true;
    private Beat mBeatStatus = Beat.DEFAULT;

    /**
     * Ring of spectrum positions where beats started; the next-pos field is the slot the next beat
     * will fill.
     */
    private int[] mBeatStartTransformIndices = null;
    private int mBeatStartTransformIndicesNextPos = 0;
    private double[] mBeatsPerSec;
    private double[] mBeatErrorSecsPerDay;
    private String[] mBeatsDebugStrs;

    /**
     * Newest slot is the last one; a negative value marks a beat in that slot.
     */
    private double[] mIntegratedSpectraHistory;
    private int mIntegratedSpectraHistoryTimeScale;
    private boolean mMarkBeatInIntegratedSpectra;
    private float[] mSpectrumFlt;
    private int[] mSpectrumQuant;
    private float[] mOctaveBands;

    /**
     * Iteratively estimates the mean beat interval for each of the three beat statistics, dropping a
     * statistic once too few of its intervals remain, and appends the results to the debug strings.
     */
    private void processBeatCounter_step3c_determineBeatRate_method2(final int spectrumPosThisBeat) {
        final int NUM_BEAT_STATS = 3;

        int[] numSpectraToSpectraDiffs = new int[NUM_BEAT_STATS];
        double[] meanSpectraToSpectraBeatInterval = new double[NUM_BEAT_STATS];
        double[] stddevSpectraToSpectraBeatInterval = new double[NUM_BEAT_STATS];
        meanSpectraToSpectraBeatInterval[0] = 0.0;
        meanSpectraToSpectraBeatInterval[1] = 0.0;
        meanSpectraToSpectraBeatInterval[2] = 0.0;
        // 999999 stands as the spread until a pass has computed one.
        stddevSpectraToSpectraBeatInterval[0] = 999999.0;
        stddevSpectraToSpectraBeatInterval[1] = 999999.0;
        stddevSpectraToSpectraBeatInterval[2] = 999999.0;

        int[] skip = new int[NUM_BEAT_STATS];
        String[] skipStr = new String[NUM_BEAT_STATS];
        skipStr[0] = "[";
        skipStr[1] = "[";
        skipStr[2] = "[";

        int p;
        boolean[] dontProcess = {false, false, false};

        // At most four passes, p = 0 to 3; each pass recomputes the kept intervals, the mean and,
        // except on the last pass, the spread.
        for ( p = 0; p < 4; ++p ) {
            // Counts from the previous pass, restored for any statistic dropped below.
            int[] numSpectraToSpectraDiffsBK = {numSpectraToSpectraDiffs[0], numSpectraToSpectraDiffs[1], numSpectraToSpectraDiffs[2]};
            int[] totalSpectraToSpectraDiff = new int[NUM_BEAT_STATS];
            processBeatCounter_step3c_determineBeatRate_method2_step1_calcSummedInterval(dontProcess, spectrumPosThisBeat, meanSpectraToSpectraBeatInterval, stddevSpectraToSpectraBeatInterval, totalSpectraToSpectraDiff, numSpectraToSpectraDiffs, skip);

            int i;
            for ( i = 0; i < NUM_BEAT_STATS; ++i )
                skipStr[i] += numSpectraToSpectraDiffs[i] + ":" + skip[i] + ",";

            // Stop processing a statistic once fewer than half of its intervals are kept
            for ( i = 0; i < NUM_BEAT_STATS; ++i ) {
                // Example: 3 kept and 7 skipped gives 3 < 5, so the statistic is dropped and keeps
                // its previous-pass count and mean.
                if ( numSpectraToSpectraDiffs[i] < (numSpectraToSpectraDiffs[i] +skip[i])*0.5 ) {
                    totalSpectraToSpectraDiff[i] = -1;
                    numSpectraToSpectraDiffs[i] = numSpectraToSpectraDiffsBK[i];
                    skip[i] = -1;
                    dontProcess[i] = true;
                }
            }
            // When all three are dropped, the means are not recomputed and the previous pass's
            // values stand.
            if ( dontProcess[0] && dontProcess[1] && dontProcess[2] )
                break;

            double[] prevIterMeanSpectraToSpectraBeatInterval = {meanSpectraToSpectraBeatInterval[0], meanSpectraToSpectraBeatInterval[1], meanSpectraToSpectraBeatInterval[2]};
            processBeatCounter_step3c_determineBeatRate_method2_step2_calcMeanIntervalAndBeatRate(dontProcess, totalSpectraToSpectraDiff, numSpectraToSpectraDiffs, meanSpectraToSpectraBeatInterval);
            // Having nothing skipped after the first pass counts as settled; the mean from this
            // pass is kept.
            if ( p > 0 && skip[0] == 0 && skip[1] == 0 && skip[2] == 0 ) // At least guarantees one iteration
                break;
            // The last pass stops after the mean, so the spread is not recomputed.
            if ( p == 3 )
                break;
            processBeatCounter_step3c_determineBeatRate_method2_step3_calcStdDevInterval(dontProcess, spectrumPosThisBeat, numSpectraToSpectraDiffs, prevIterMeanSpectraToSpectraBeatInterval, meanSpectraToSpectraBeatInterval, stddevSpectraToSpectraBeatInterval);
        }

        skipStr[0] += "]";
        skipStr[1] += "]";
        skipStr[2] += "]";
        // p records the pass on which the loop ended, from 0 to 3.
        mBeatsDebugStrs[3] += "P" + p + ", ";

        mLogger.v(0, "processBeatCounter", "Beat start C: " + DecFmt.d2s(mBeatsPerSec[0], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4));
        mBeatsDebugStrs[4] += numSpectraToSpectraDiffs[0]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[0], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[0], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[0], 4, 2)+", " + skipStr[0];
        mLogger.v(0, "processBeatCounter", "Beat start D: " + DecFmt.d2s(mBeatsPerSec[1], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4));
        mBeatsDebugStrs[5] += numSpectraToSpectraDiffs[1]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[1], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[1], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[1], 4, 2)+", " + skipStr[1];
        mLogger.v(0, "processBeatCounter", "Beat start E: " + DecFmt.d2s(mBeatsPerSec[2], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4));
        mBeatsDebugStrs[6] += numSpectraToSpectraDiffs[2]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[2], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[2], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[2], 4, 2)+", " + skipStr[2];
    }

    private void processBeatCounter_step3d_determineBeatRateError() {
        double targetBeatRate = PreferencesActivity.getTargetBeatRate();
        // The target rate is per hour, so dividing by 3600 gives beats per second.
        double targetBeatsPerSec = targetBeatRate/3600.0;
        // Seconds gained per day relative to the target. Example: target 21600 per hour is 6 per
        // second, and a measured 6.0006 gives 86400*0.0006/6 = 8.64 s/day, positive meaning fast.
        mBeatErrorSecsPerDay[0] = (86400.0*mBeatsPerSec[0] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
        mBeatErrorSecsPerDay[1] = (86400.0*mBeatsPerSec[1] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
        mBeatErrorSecsPerDay[2] = (86400.0*mBeatsPerSec[2] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
    }

    private void processBeatCounter_step3_processNewBeat(final int spectrumPosThisBeat, final int spectrumPosPrevBeat, final int numSpectraSincePrevBeat, final double secsSincePrevBeat) {
        mLogger.v(0, "processBeatCounter", "Beat start A: " + spectrumPosThisBeat + ", " + spectrumPosPrevBeat + ", " + numSpectraSincePrevBeat + ", " + DecFmt.d2s(secsSincePrevBeat, 0, 3));
        mBeatsDebugStrs[0] = "A: " + spectrumPosPrevBeat + ", " + spectrumPosThisBeat + ", " + numSpectraSincePrevBeat + ", " + DecFmt.d2s(secsSincePrevBeat, 0, 3);
        mBeatsDebugStrs[1] = "B: ";
        mBeatsDebugStrs[2] = "C: ";
        mBeatsDebugStrs[3] = "D: ";
        mBeatsDebugStrs[4] = "E: ";
        mBeatsDebugStrs[5] = "F: ";
        mBeatsDebugStrs[6] = "G: ";

        // The new beat is stored before old history is cleared and the rate is computed, so the
        // rate includes it.
        processBeatCounter_step3a_storeNewBeats(spectrumPosThisBeat, spectrumPosPrevBeat, numSpectraSincePrevBeat, secsSincePrevBeat);

        processBeatCounter_step3b_clearAncientHistory(spectrumPosThisBeat);

        processBeatCounter_step3c_determineBeatRate_method2(spectrumPosThisBeat);

        processBeatCounter_step3d_determineBeatRateError();
    }

    /**
     * Analyzes the latest spectrum and, once the history is full, decides whether it starts a new beat.
     */
    private void processBeatCounter(final int startIdx, final int endIdx) {
        int spectrumPosThisBeat = mRecordingDesc.mSpectrogram.getNextSpectrumPosWithUnrolledLoops();
        // The previous beat is the slot before the next-write slot, wrapping to the last slot when
        // that is 0.
        int spectrumPosPrevBeat = mBeatStartTransformIndices[mBeatStartTransformIndicesNextPos > 0 ? mBeatStartTransformIndicesNextPos-1 : mBeatStartTransformIndices.length-1];
        int numSpectraSincePrevBeat = spectrumPosThisBeat - spectrumPosPrevBeat;
        // Example: 40 spectra at 0.0025 s each give 0.1 s since the previous beat.
        double secsSincePrevBeat = numSpectraSincePrevBeat*mHalfTransformDurationSecs;

        // While waiting for a beat, spectra under 0.05 s after the previous beat are skipped
        // entirely, so no analysis or beat test runs for them.
        if ( !mWaitingForNextBeatToStart || !(secsSincePrevBeat < 0.05) ) {
            final float[] spectrumf = (mSpectrumMethod == 0 ? mSpectrumFlt: null);
            final int[] spectrumQuant = (mSpectrumMethod != 0 ? mSpectrumQuant: null);

            // Octave bands, when present, take precedence over the spectrum method; otherwise
            // method 0 uses the float spectrum and any other value the quantized one.
            if (mOctaveBands != null) {
                final float[] octaveBands = mOctaveBands;
                processBeatCounter_step1_analyzeSpectralPower(0, octaveBands.length, octaveBands);
            } else if (spectrumf != null) {
                processBeatCounter_step1_analyzeSpectralPower(startIdx, endIdx, spectrumf);
            } else {
                processBeatCounter_step1_analyzeSpectralPower(startIdx, endIdx, spectrumQuant);
            }

            if ( mNumSpectraInHistory < mTotalSpectraQuantValueHistoryExtended.length ) // Don't check for beats until we've filled the buffers
                return;

            // The beat status is only tested once the history holds as many spectra as the
            // extended history array.
            processBeatCounter_step2_updateBeatStatus(spectrumPosThisBeat);

            if ( mBeatStatus == Beat.START ) {
                processBeatCounter_step3_processNewBeat(spectrumPosThisBeat, spectrumPosPrevBeat, numSpectraSincePrevBeat, secsSincePrevBeat);
                mMarkBeatInIntegratedSpectra = true;
            }
        }
    }

    private void processIntegratedSpectraHistory(int startIdx, int endIdx) {
        float[] spectrumf = (mSpectrumMethod == 0 ? mSpectrumFlt: null);
        int[] spectrumQuant = (mSpectrumMethod != 0 ? mSpectrumQuant: null);

        if (mOctaveBands != null) {
            spectrumf = mOctaveBands;
            spectrumQuant = null;
            startIdx = 0;
            endIdx = mOctaveBands.length;
        }

        if (spectrumf != null) {
            float sum = 0.0f;
            // Each step of i by 2 reads one bin, starting at the configured start bin, or at bin 1
            // when that is 0. Example: start bin 5 and indices 0 to 8 read bins 5, 6, 7 and 8.
            int spectrumBinIdx = (PreferencesActivity.mSpectrogramStartBin > 0 ? PreferencesActivity.mSpectrogramStartBin-1: 0);
            for ( int i = startIdx; i < endIdx; i += 2 )
                sum += spectrumf[++spectrumBinIdx];

            int spectrumPosThisBeat = mRecordingDesc.mSpectrogram.getNextSpectrumPosWithUnrolledLoops();

            // A new history slot begins every time-scale spectra. Example: with a scale of 4,
            // positions 0, 4 and 8 each start a slot.
            int subPixelIdx = spectrumPosThisBeat%mIntegratedSpectraHistoryTimeScale;
            if ( subPixelIdx == 0 ) {
                // A negated value marks a beat in the history
                if ( mMarkBeatInIntegratedSpectra ) {
                    // Negated before the shift, and the flag is cleared, so each beat flips one
                    // slot once.
                    mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-2] *= -1.0;
                    mMarkBeatInIntegratedSpectra = false;
                }

                for ( int i = 0; i < mIntegratedSpectraHistory.length-1; ++i )
                    mIntegratedSpectraHistory[i] = mIntegratedSpectraHistory[i+1];
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-1] = 0.0;
            }

            // With beats shown, the slot accumulates the brief mean total value instead of the
            // summed bins.
            if (PreferencesActivity.mShowBeats != 0) {
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length - 1] += mMeanTotalSpectraValueBrief;
            } else {
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length - 1] += sum;
            }
        } else {
            int sum = 0;
            int spectrumBinIdx = (PreferencesActivity.mSpectrogramStartBin > 0 ? PreferencesActivity.mSpectrogramStartBin-1: 0);
            for ( int i = startIdx; i < endIdx; i += 2 ) {
                sum += spectrumQuant[++spectrumBinIdx];
            }

            int spectrumPosThisBeat = mRecordingDesc.mSpectrogram.getNextSpectrumPosWithUnrolledLoops();
            int subPixelIdx = spectrumPosThisBeat%mIntegratedSpectraHistoryTimeScale;
            if ( subPixelIdx == 0 ) {
                // A negated value marks a beat in the history
                if ( mMarkBeatInIntegratedSpectra ) {
                    mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-2] *= -1.0;
                    mMarkBeatInIntegratedSpectra = false;
                }

                for ( int i = 0; i < mIntegratedSpectraHistory.length-1; ++i )
                    mIntegratedSpectraHistory[i] = mIntegratedSpectraHistory[i+1];
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-1] = 0.0;
            }

            if (PreferencesActivity.mShowBeats != 0) {
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length - 1] += mMeanTotalSpectraValueBrief;
            } else {
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length - 1] += sum;
            }
        }
    }

    private void processFunctionForPlotting() {
        int plotIdx = mBufferForPlottingFlt.length;
        int recordingIdx;
        int waveformTimeScale = PreferencesActivity.mWaveformTimeScale;
        final short srt[] = mRecordingDesc.mRecordingSrt;
        int srtLen = srt.length;
        // Each step reaches back the time scale in samples, so a scale larger than the whole
        // buffer is reduced through the preference until it fits.
        while ( waveformTimeScale > srtLen ) { // Shrink the time scale until one step fits into the recording
            PreferencesActivity.changeWaveformTimeScale(false);
            waveformTimeScale = PreferencesActivity.mWaveformTimeScale;
        }
        float signalMean = 0.0f;
        if (PreferencesActivity.mSubtractMeanSignal != 0) {
            // The end position is the index after the newest sample; 0 means the newest sample is
            // the last array element.
            recordingIdx = mRecordingEndPos - 1;
            if (recordingIdx < 0) {
                recordingIdx += srtLen;
            }
            plotIdx = mBufferForPlottingFlt.length - 1;
            while (plotIdx >= 0) {
                signalMean += srt[recordingIdx];
                // Only the start index wraps; walking back stops at index 0 instead of wrapping to
                // the array end.
                recordingIdx -= waveformTimeScale;
                if (recordingIdx < 0) {
                    break;
                }
                --plotIdx;
            }
            // Divided by the full plot length, whatever number of samples was summed.
            signalMean /= mBufferForPlottingFlt.length;
        }
        if (PreferencesActivity.mDoublePrecisionFloats != 0) {
            if (PreferencesActivity.mSampleBytes == 2) {
                if (PreferencesActivity.mSubtractMeanSignal == 0) {
                    recordingIdx = mRecordingEndPos - 1;
                    if (recordingIdx < 0) {
                        recordingIdx += srtLen;
                    }
                    plotIdx = mBufferForPlottingFlt.length - 1;
                    while (plotIdx >= 0) {
                        // Read positions go backwards from the newest sample, which lands in the
                        // last plot slot; once they pass index 0, the remaining older slots are
                        // zero-filled.
                        if (recordingIdx < 0) { // Handling the case in which the requested reach back from the current full recording length would reach into pure zero data
                            for (int i = plotIdx; i >= 0; --i) {
                                mBufferForPlottingFlt[i] = 0.0f;
                            }
                            break;
                        }
                        recordingIdx -= waveformTimeScale;
                        --plotIdx;
                    }
                } else {
                    recordingIdx = mRecordingEndPos - 1;
                    if (recordingIdx < 0) {
                        recordingIdx += srtLen;
                    }
                    plotIdx = mBufferForPlottingFlt.length - 1;
                    while (plotIdx >= 0) {
                        if (recordingIdx < 0) { // Handling the case in which the requested reach back from the current full recording length would reach into pure zero data
                            for (int i = plotIdx; i >= 0; --i) {
                                mBufferForPlottingFlt[i] = 0.0f;
                            }
                            break;
                        }
                        recordingIdx -= waveformTimeScale;
                        --plotIdx;
                    }
                }
            }
        } else {
            if (PreferencesActivity.mSampleBytes == 2) {
                if (PreferencesActivity.mSubtractMeanSignal == 0) {
                    recordingIdx = mRecordingEndPos - 1;
                    if (recordingIdx < 0) {
                        recordingIdx += srtLen;
                    }
                    plotIdx = mBufferForPlottingFlt.length - 1;
                    while (plotIdx >= 0) {
                        if (recordingIdx < 0) { // Handling the case in which the requested reach back from the current full recording length would reach into pure zero data
                            for (int i = plotIdx; i >= 0; --i) {
                                mBufferForPlottingFlt[i] = 0.0f;
                            }
                            break;
                        }
                        // Example: with a scale of 3 and newest sample 100, slots from the end
                        // read samples 100, 97, 94 and so on.
                        mBufferForPlottingFlt[plotIdx] = srt[recordingIdx];
                        recordingIdx -= waveformTimeScale;
                        --plotIdx;
                    }
                } else {
                    recordingIdx = mRecordingEndPos - 1;
                    if (recordingIdx < 0) {
                        recordingIdx += srtLen;
                    }
                    plotIdx = mBufferForPlottingFlt.length - 1;
                    while (plotIdx >= 0) {
                        if (recordingIdx < 0) { // Handling the case in which the requested reach back from the current full recording length would reach into pure zero data
                            for (int i = plotIdx; i >= 0; --i) {
                                mBufferForPlottingFlt[i] = 0.0f;
                            }
                            break;
                        }
                        // The mean computed above is subtracted only in this branch.
                        mBufferForPlottingFlt[plotIdx] = srt[recordingIdx] - signalMean;
                        recordingIdx -= waveformTimeScale;
                        --plotIdx;
                    }
                }
            }
        }
    }
}
