package com.valdario.android.wildspectramobilelite;

/**
 * Beat detection over spectrum positions, with rates kept for three history lengths: index 0
 * extended, 1 intermediate, 2 brief.
 */
public class Recording {

	private Logger mLogger = new Logger("Rec");

	/**
	 * Seconds per spectrum position step; every spectra difference is multiplied by it to get
	 * seconds.
	 */
	private double mHalfTransformDurationSecs;

	//Beat detection bookkeeping
	private final int mBeatsRateHistoryLenSecs[];
	/**
	 * Ring buffer of beat start spectrum positions; -1 marks an empty slot and ends every backward
	 * walk.
	 */
	private int mBeatStartTransformIndices[] = null;
	/**
	 * Next slot to write; walks start one before it and stop on reaching it.
	 */
	private int mBeatStartTransformIndicesNextPos = 0;
	private boolean mBeatHistoryFull[];
	private double mBeatsPerSec[];
	private double mBeatErrorSecsPerDay[];
	private int[] mNumBeatsSincePrevBeatHistory = null;
	private String[] mBeatsDebugStrs;

	private void processBeatCounter_step3a_storeNewBeats(int spectrumPosThisBeat, int spectrumPosPrevBeat, int numSpectraSincePrevBeat, double secsSincePrevBeat) {
		//*************************Step 3a - Calculate initial beat rate, including interpolated beats*************************
		int totalSpectraToSpectraInterval = 0;
		int numBeats = 0;
		int spectraPosDiff;
		// Walks newest to oldest summing gaps between adjacent stored beats, stopping at the first
		// empty (-1) slot or after a full lap.
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			int nSpectraPos2 = nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1;
			if (mBeatStartTransformIndices[nSpectraPos] != -1 && mBeatStartTransformIndices[nSpectraPos2] != -1) {
				spectraPosDiff = mBeatStartTransformIndices[nSpectraPos] - mBeatStartTransformIndices[nSpectraPos2];
				totalSpectraToSpectraInterval += spectraPosDiff;
				++numBeats;
			} else {
				break;
			}
			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
		}
		double meanBeatDurationSecs = totalSpectraToSpectraInterval*mHalfTransformDurationSecs;
		if (numBeats > 0) {
			meanBeatDurationSecs /= (double)numBeats;
		}
		// Whole beat periods elapsed since the previous beat, at least 1; the extra ones are
		// interpolated below. E.g. 60 spectra over 3 intervals at 0.05 s gives a 1.0 s mean, and a
		// 2.1 s gap rounds to 2 beats. With no usable history the mean is 0 and 1 beat is used.
		int numBeatsSincePrevBeat = meanBeatDurationSecs > 0.0 ? (int)Math.round(secsSincePrevBeat/meanBeatDurationSecs) : 1;
		numBeatsSincePrevBeat = Math.max(numBeatsSincePrevBeat, 1);
		// Fixed-length history shifted left, newest value in the last slot.
		for (int i=0; i < mNumBeatsSincePrevBeatHistory.length-1; ++i) {
			mNumBeatsSincePrevBeatHistory[i] = mNumBeatsSincePrevBeatHistory[i+1];
		}
		mNumBeatsSincePrevBeatHistory[mNumBeatsSincePrevBeatHistory.length-1] = numBeatsSincePrevBeat;
		float meanNumBeatsSincePrevBeat = 0;
		for(int d : mNumBeatsSincePrevBeatHistory){
			meanNumBeatsSincePrevBeat += (float)d;
		}
		meanNumBeatsSincePrevBeat /= (float)mNumBeatsSincePrevBeatHistory.length;
		int meanNumBeatsSincePrevBeatI = Math.round(meanNumBeatsSincePrevBeat);
		if (meanNumBeatsSincePrevBeatI > 1) {
			mLogger.v(0, "processBeatCounter", "meanNumBeatsSincePrevBeatI: "+meanNumBeatsSincePrevBeatI);
			// A rounded mean above 1 means gaps keep spanning several estimated beats, so the gap
			// is also divided by that mean. E.g. history all 2, gap 2.0 s, mean duration 1.0 s
			// gives 2.0/2/1.0 = 1 beat instead of 2.
			numBeatsSincePrevBeat = meanBeatDurationSecs > 0.0 ? (int)Math.round(secsSincePrevBeat/meanNumBeatsSincePrevBeat/meanBeatDurationSecs) : 1;
			numBeatsSincePrevBeat = Math.max(numBeatsSincePrevBeat, 1);
		}
		mLogger.v(0, "", "Beat start B: "+numBeats+", "+DecFmt.d2s(meanBeatDurationSecs, 0, 3));
		mBeatsDebugStrs[1] += "NumBeats" + numBeats + ", BeatDurSecs" + DecFmt.d2s(meanBeatDurationSecs, 0, 3);
		float numSpectraPerInterpolatedBeat = (float)numSpectraSincePrevBeat/(float)numBeatsSincePrevBeat;
		int nBeat = 1;
		int spectraPos = 0;
		for (; nBeat<=numBeatsSincePrevBeat; ++nBeat) {
			spectraPos = Math.round(spectrumPosPrevBeat+nBeat*numSpectraPerInterpolatedBeat);
			// The last beat is pinned to the detected position so rounding of the interpolated
			// step cannot shift it. E.g. prev 100, 41 spectra, 2 beats: step 20.5, first at 121
			// (120.5 rounded), second at spectrumPosThisBeat.
			if (nBeat == numBeatsSincePrevBeat) {
				spectraPos = spectrumPosThisBeat;
			}
			mBeatStartTransformIndices[mBeatStartTransformIndicesNextPos] = spectraPos;
			++mBeatStartTransformIndicesNextPos;
			mBeatStartTransformIndicesNextPos %= mBeatStartTransformIndices.length;
		}
	}

	private void processBeatCounter_step3b_clearAncientHistory(int spectrumPosThisBeat) {
		//*************************Step 3b - Clear very old history*************************
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);
		int historicalBeatToNewestBeatSpectraDiff;
		double historicalBeatToNewestBeatSecs;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
			// The first beat older than the extended window plus half a target beat is cleared
			// together with every older one.
			if (historicalBeatToNewestBeatSecs > (double)mBeatsRateHistoryLenSecs[0] + targetBeatHalfDurationSecs) {
				for (int nSpectraPos3=nSpectraPos; nSpectraPos3!=mBeatStartTransformIndicesNextPos; nSpectraPos3=(nSpectraPos3>0?nSpectraPos3-1:mBeatStartTransformIndices.length-1)) {
					mBeatStartTransformIndices[nSpectraPos3] = -1;
					if (nSpectraPos3 == 0) {
						nSpectraPos3 = mBeatStartTransformIndices.length;
					}
				}
				break;
			}
		}
	}

	private void processBeatCounter_step3c_determineBeatRate_method1(int spectrumPosThisBeat) {

		//*************************Step 3c - Determine (new) beat rate*************************
		//Method 1: beats counted back to the oldest valid beat of each history length
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);
		int historicalBeatToNewestBeatSpectraDiff;
		double historicalBeatToNewestBeatSecs;
		int numHistoricalValidBeatsExtended = 0;
		int numHistoricalValidBeatsIntermediate = 0;
		int numHistoricalValidBeatsBrief = 0;
		int spectraPosOfOldestHistoricalValidBeatExtended = 0;
		int spectraPosOfOldestHistoricalValidBeatIntermediate = 0;
		int spectraPosOfOldestHistoricalValidBeatBrief = 0;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
			// The entry equal to the current position is the current beat itself and is not
			// counted.
			if (historicalBeatToNewestBeatSpectraDiff == 0) {
				if (nSpectraPos == 0) {
					nSpectraPos = mBeatStartTransformIndices.length;
				}
				continue;
			}
			// Extended has no age test, so its window is whatever step 3b left. The last
			// assignment is the oldest beat, since the walk runs newest to oldest.
			spectraPosOfOldestHistoricalValidBeatExtended = mBeatStartTransformIndices[nSpectraPos];
			++numHistoricalValidBeatsExtended;
			if (historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[1] + targetBeatHalfDurationSecs) {
				spectraPosOfOldestHistoricalValidBeatIntermediate = mBeatStartTransformIndices[nSpectraPos];
				++numHistoricalValidBeatsIntermediate;
			}
			if (historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[2] + targetBeatHalfDurationSecs) {
				spectraPosOfOldestHistoricalValidBeatBrief = mBeatStartTransformIndices[nSpectraPos];
				++numHistoricalValidBeatsBrief;
			}
			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
		}
		historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - spectraPosOfOldestHistoricalValidBeatExtended;
		historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
		// N counted beats span N intervals from oldest to newest. E.g. beats at 0, 20, 40, 60 with
		// 0.05 s spacing: 3 beats over 3.0 s = 1 beat/s. With no earlier beat in a window, count
		// and oldest position stay 0, giving 0, or NaN if spectrumPosThisBeat is also 0.
		mBeatsPerSec[0] = ((double)numHistoricalValidBeatsExtended/(double)historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start C: "+DecFmt.d2s(mBeatsPerSec[0], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4));
		mBeatsDebugStrs[4] += numHistoricalValidBeatsExtended + ", " + spectraPosOfOldestHistoricalValidBeatExtended + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[0], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4);
		historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - spectraPosOfOldestHistoricalValidBeatIntermediate;
		historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
		mBeatsPerSec[1] = ((double)numHistoricalValidBeatsIntermediate/(double)historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start D: "+DecFmt.d2s(mBeatsPerSec[1], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4));
		mBeatsDebugStrs[5] += numHistoricalValidBeatsIntermediate + ", " + spectraPosOfOldestHistoricalValidBeatIntermediate + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[1], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4);
		historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - spectraPosOfOldestHistoricalValidBeatBrief;
		historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
		mBeatsPerSec[2] = ((double)numHistoricalValidBeatsBrief/(double)historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start E: "+DecFmt.d2s(mBeatsPerSec[2], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4));
		mBeatsDebugStrs[6] += numHistoricalValidBeatsBrief + ", " + spectraPosOfOldestHistoricalValidBeatBrief + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[2], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4);
	}

	/*
	 * Sum the beat-to-beat intervals lying within three stddevs of the previous mean, for each of the three history lengths
	 */
	private void processBeatCounter_step3c_determineBeatRate_method2_step1_calcSummedInterval(boolean[] dontProcess, int spectrumPosThisBeat, double[] mMeanSpectraToSpectraBeatInterval,
			double[] mStddevSpectraToSpectraBeatInterval, int[] totalSpectraToSpectraInterval, int[] numBeats, int[] skipped) {
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);

		int spectraPosDiff;
		double historicalBeatToNewestBeatSecs;

		// totalSpectraToSpectraInterval is only added to here, so it must arrive zeroed or earlier
		// sums carry into the mean.
		numBeats[0] = numBeats[1] = numBeats[2] = 0;
		skipped[0] = skipped[1] = skipped[2] = 0;
		boolean firstBeat = true;
		mBeatHistoryFull[0] = mBeatHistoryFull[1] = mBeatHistoryFull[2] = false;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			spectraPosDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = (double)spectraPosDiff * mHalfTransformDurationSecs;

			// A window counts as full once some beat lies within a second of its length; inclusion
			// itself allows the length plus half a beat.
			if (historicalBeatToNewestBeatSecs > (double)mBeatsRateHistoryLenSecs[0]-1) {
				mBeatHistoryFull[0] = true;
			}

			if (spectraPosDiff == 0) {
				if (nSpectraPos == 0) {
					nSpectraPos = mBeatStartTransformIndices.length;
				}
				continue;
			}

			// Interval from this beat to the next newer stored beat; the newest entry was skipped
			// above because it has no newer neighbour.
			spectraPosDiff = mBeatStartTransformIndices[(nSpectraPos+1)%mBeatStartTransformIndices.length] - mBeatStartTransformIndices[nSpectraPos];

			if (!dontProcess[0]) {
				// Strict less-than: with a stddev of 0 no interval is accepted at all, and step 3
				// yields 0 whenever nothing was accepted.
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[0]) < mStddevSpectraToSpectraBeatInterval[0]*3.0) {
					totalSpectraToSpectraInterval[0] += spectraPosDiff;
					numBeats[0] += 1;
				} else {
					skipped[0] += 1;
				}
			}

			if (!dontProcess[1] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[1] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[1]) < mStddevSpectraToSpectraBeatInterval[1]*3.0) {
					totalSpectraToSpectraInterval[1] += spectraPosDiff;
					numBeats[1] += 1;
				} else {
					skipped[1] += 1;
				}
				if (historicalBeatToNewestBeatSecs > (double)mBeatsRateHistoryLenSecs[1]-1) {
					mBeatHistoryFull[1] = true;
				}
			}

			if (!dontProcess[2] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[2] + targetBeatHalfDurationSecs) {
				// Only the newest interval is written to the debug string.
				if (firstBeat) {
					mBeatsDebugStrs[2] += spectraPosDiff + "/" + DecFmt.d2s(mMeanSpectraToSpectraBeatInterval[2], 0, 4) + ",";
				}
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[2]) < mStddevSpectraToSpectraBeatInterval[2]*3.0) {
					totalSpectraToSpectraInterval[2] += spectraPosDiff;
					numBeats[2] += 1;
				} else {
					skipped[2] += 1;
				}
				if (historicalBeatToNewestBeatSecs > (double)mBeatsRateHistoryLenSecs[2]-1) {
					mBeatHistoryFull[2] = true;
				}
			}

			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
			firstBeat = false;
		}
	}

	private void processBeatCounter_step3c_determineBeatRate_method2_step2_calcMeanIntervalAndBeatRate(boolean[] dontProcess, int[] totalSpectraToSpectraInterval, int[] numBeats,
			double[] meanSpectraToSpectraBeatInterval) {
		for (int i=0; i<3; ++i) {
			if (!dontProcess[i]) {
				if (numBeats[i] == 0) {
					numBeats[i] = 1;
				}
				// With no accepted intervals the previous mean and rate are kept; numBeats is
				// raised to 1 only to guard the division, and the caller sees it raised.
				if (totalSpectraToSpectraInterval[i] > 0) {
					meanSpectraToSpectraBeatInterval[i] = (double)totalSpectraToSpectraInterval[i]/(double)numBeats[i];
					// Beats per second from the mean interval, e.g. 20 spectra at 0.05 s gives
					// 1.0.
					mBeatsPerSec[i] = 1.0/(meanSpectraToSpectraBeatInterval[i]*mHalfTransformDurationSecs);
				}
			}
		}
	}

	/*
	 * Calculate the stddev of the accepted beat-to-beat intervals for each of the three history lengths
	 */
	private void processBeatCounter_step3c_determineBeatRate_method2_step3_calcStdDevInterval(boolean[] dontProcess, int spectrumPosThisBeat, int[] numBeats,
			double[] mMeanSpectraToSpectraBeatInterval, double[] meanSpectraToSpectraBeatInterval, double[] stddevSpectraToSpectraBeatInterval) {
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);

		int spectraPosDiff;
		double historicalBeatToNewestBeatSecs;
		double distFromMeanSqred;

		// Snapshot taken because the same array is zeroed below and reused as the sum of squares,
		// while acceptance must still test against the previous stddev.
		double[] oldStddevTrinity = new double[] { stddevSpectraToSpectraBeatInterval[0], stddevSpectraToSpectraBeatInterval[1], stddevSpectraToSpectraBeatInterval[2] };

		int idx;
		for (idx = 0; idx<3; ++idx) {
			if (!dontProcess[idx]) {
				numBeats[idx] = 0;
				stddevSpectraToSpectraBeatInterval[idx] = 0.0;
			}
		}
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			spectraPosDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			if (spectraPosDiff == 0) {
				if (nSpectraPos == 0) {
					nSpectraPos = mBeatStartTransformIndices.length;
				}
				continue;
			}

			spectraPosDiff = mBeatStartTransformIndices[(nSpectraPos+1)%mBeatStartTransformIndices.length] - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = (double)(spectrumPosThisBeat-mBeatStartTransformIndices[nSpectraPos])*mHalfTransformDurationSecs;

			if (!dontProcess[0]) {
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[0]) < oldStddevTrinity[0]*3.0) {
					distFromMeanSqred = ((double)(spectraPosDiff-meanSpectraToSpectraBeatInterval[0])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[0]));
					stddevSpectraToSpectraBeatInterval[0] += distFromMeanSqred;
					++numBeats[0];
				}
			}

			if (!dontProcess[1] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[1] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[1]) < oldStddevTrinity[1]*3.0) {
					distFromMeanSqred = ((double)(spectraPosDiff-meanSpectraToSpectraBeatInterval[1])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[1]));
					stddevSpectraToSpectraBeatInterval[1] += distFromMeanSqred;
					++numBeats[1];
				}
			}

			if (!dontProcess[2] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[2] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-mMeanSpectraToSpectraBeatInterval[2]) < oldStddevTrinity[2]*3.0) {
					distFromMeanSqred = ((double)(spectraPosDiff-meanSpectraToSpectraBeatInterval[2])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[2]));
					stddevSpectraToSpectraBeatInterval[2] += distFromMeanSqred;
					++numBeats[2];
				}
			}

			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
		}

		for (idx = 0; idx<3; ++idx) {
			if (!dontProcess[idx]) {
				if (numBeats[idx] == 0) {
					numBeats[idx] = 1;
				}
				// Population stddev about the new mean; acceptance uses the previous mean and
				// stddev, the same test as step 1.
				stddevSpectraToSpectraBeatInterval[idx] = Math.sqrt(stddevSpectraToSpectraBeatInterval[idx]/numBeats[idx]);
			}
		}
	}
}
