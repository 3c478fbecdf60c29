package com.valdario.android.wildspectramobilelite;

import android.graphics.Color;
import android.media.AudioRecord;
import android.widget.ImageButton;

public class Recording {
	private Logger mLogger = new Logger("Rec");
    private MainActivity mOwner = null;
    private MainView mMainView = null;
    private PlayBack mPlayBack = null;

    private int mNumFTThreadLocks = 0;

	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames / 2;
    private double mHalfTransformDurationSecs = 0;
	private double mRecordingDurationSecs = 0;
    private int mBufferFrames = 0;
    private AudioRecord mAudioRecord = null;
    private float[] mOverlapHalfFrameFlt = null;
    private boolean mOverlapHalfFrameDirty = true;
    private short[] mReceivedAudioBufferSrt = null;
    private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short)PreferencesActivity.mNumChannels, PreferencesActivity.mSampleRate, (short)PreferencesActivity.mSampleBytes, null, null);
    private int mRecordingNumFrames = 0;
	private int mRecordingStartPos = 0;
	private int mRecordingEndPos = 0;
	private boolean mLooped = false;

    private float mLevelDB = 0 ;

    private int mNumSpectraInHistory = 0;
    private float[] mTotalSpectraFValueHistoryExtended = null;
    private int[] mTotalSpectraQuantValueHistoryExtended = null;
    private float[] mTotalSpectraFValueHistoryBrief = null;
    private int[] mTotalSpectraQuantValueHistoryBrief = null;
    private int mTotalSpectraValueHistoryBriefNextPos = 0;
    private int mTotalSpectraValueHistoryExtendedNextPos = 0;
    private float mMeanTotalSpectraValueExtended = 0;
    private float mMeanTotalSpectraValueBrief = 0;
    public static enum Beat {DEFAULT, START, END};
    private float mBeatDetectionThreshold = 1.5f;
    private boolean mWaitingForNextBeatToStart = true;
    private Beat mBeatStatus = Beat.DEFAULT;
    private int mTimeOfLastBeatStart = 0;
    private int mTimeOfLastBeatEnd = 0;
    private int mTimeOfLastBeatThresholdToast = 0;

    private long mTimeOfLastRedrawMS;
	private long mTimeOfLastSpectraBrightnessToast;

    private void processRecording() {
    	mLogger.v(1, "processRecording", "Gain: " + PreferencesActivity.mInvGain + "  " + Spectrogram.invGainToGainLevel(PreferencesActivity.mInvGain));

		mRecordingDesc.mNumChannels = (short)PreferencesActivity.mNumChannels;
		mRecordingDesc.mSampleRate = PreferencesActivity.mSampleRate;
		mRecordingDesc.mSampleBytes = (short)PreferencesActivity.mSampleBytes;

		mMainView.setupAxisMarkings();

    	int count = 0;
    	// Each case makes maxCount times the transform size 512. Example: 64 frames gives a speed
    	// check every 8 reads. Unlisted sizes check on every read.
    	int maxCount = 1;
        switch (PreferencesActivity.mTransformFrames) {
		case 64:
	    	maxCount = 8;
			break;
		case 128:
	    	maxCount = 4;
			break;
		case 256:
	    	maxCount = 2;
			break;
		case 512:
		case 1024:
		case 2048:
		case 4096:
		case 8192:
		case 16384:
		case 32768:
		case 65536:
	    	maxCount = 1;
			break;
		default:
			break;
		}

		mOwner.lockScreen();

        //Clear the overlap half frame before the first transform
		mOverlapHalfFrameDirty = false;
		for (int i = 0; i < mTransformHalfFrames; ++i)
			mOverlapHalfFrameFlt[i] = 0;

		final long recordingStartTimeMS = System.currentTimeMillis();
		long timeOfLastSpeedCheckMS = recordingStartTimeMS;
		long timeReadReturnedMS = recordingStartTimeMS;
		long recordingElapsedTimeB = 0;

		mTimeOfLastSpectraBrightnessToast = 0;
		mTimeOfLastRedrawMS = 0;

		boolean bufferFull = false;
		boolean stoppedAtEnd = false;
		while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			// The toggle click is posted to the UI thread and stops the recorder later. Until then
			// the loop sleeps, so no further read can overwrite the full buffer.
			if (stoppedAtEnd) {
				mLogger.v(0, "processRecording", "spinning while button stops recording");
				try {Thread.sleep(50);} catch (Exception e) {}
				continue;
			}
			int readChunkSize = mBufferFrames;
			if (PreferencesActivity.mSampleBytes == 2)
	    		mAudioRecord.read(mReceivedAudioBufferSrt, 0, readChunkSize);

			timeReadReturnedMS = System.currentTimeMillis();

			// The speed check is skipped entirely while beats are shown. In that mode any pending
			// too-slow message is cleared instead.
			if (++count == maxCount && PreferencesActivity.mShowBeats == 0) {
				processRealtimePerformance(maxCount, timeReadReturnedMS, timeOfLastSpeedCheckMS);
				timeOfLastSpeedCheckMS = timeReadReturnedMS;
				count = 0;
			}
			else if (PreferencesActivity.mShowBeats != 0 && mMainView.getShowSlowMsg())
				mMainView.setTooSlowMsg("", Color.BLACK);

			if (mRecordingDesc.mRecordingSrt != null) {
		    	System.arraycopy(mReceivedAudioBufferSrt, 0, mRecordingDesc.mRecordingSrt, mRecordingEndPos, readChunkSize);

				mRecordingEndPos += readChunkSize;
				// The equality test only catches the wrap if mRecordingNumFrames is a whole
				// multiple of the read size. Otherwise the arraycopy above runs past the end of
				// the array.
				if (mRecordingEndPos == mRecordingNumFrames) {
					mLogger.v(0, "record loop", "**  **  **  **  **  **  **  **  **  **");
					mLooped = true;
					mRecordingEndPos = 0;
					bufferFull = true;
				}
				if (bufferFull) {
					// After the first wrap the write position also marks the oldest sample. The
					// shift in stopRecording relies on this.
					mRecordingStartPos = mRecordingEndPos; //once the buffer is full, start and end positions move in tandem until stopped
					if (mMainView.getShowRecordingTimeMsg()) {
						String recordingDurationIntStr = String.valueOf((int)mRecordingDurationSecs);
						// The tenths digit is truncated, not rounded. Example: 12.37 s shows as
						// "12.3".
						String recordingDurationStr = recordingDurationIntStr + "." + (int)(mRecordingDurationSecs*10)%10;
						mMainView.setRecordingTimeMsg("" + recordingDurationStr + "s/" + recordingDurationStr + "s", Color.RED);
					}
				}
				else if (mMainView.getShowRecordingTimeMsg()) { //buffer not yet full
					// Samples are interleaved across channels, so the position is divided by rate
					// times channels. Example: 88200 samples at 44100 Hz stereo is 1.0 s.
					double recordingTimeSecs = (double)mRecordingEndPos / (PreferencesActivity.mSampleRate*PreferencesActivity.mNumChannels);
					String recordingTimeIntStr = String.valueOf((int)recordingTimeSecs);
					String recordingTimeStr = recordingTimeIntStr + "." + (int)(recordingTimeSecs*10)%10;
					String recordingDurationIntStr = String.valueOf((int)mRecordingDurationSecs);
					String recordingDurationStr = recordingDurationIntStr + "." + (int)(mRecordingDurationSecs*10)%10;
					mMainView.setRecordingTimeMsg("" + recordingTimeStr + "s/" + recordingDurationStr + "s", Color.BLUE);
				}
			}

			if (PreferencesActivity.mShowMeter != 0) {
				processLevel();
			}

    	    if (PreferencesActivity.mShowWaveform != 0)
    	    	processFunctionForPlotting();

    	    if (PreferencesActivity.mShowSpectrum != 0 || PreferencesActivity.mShowSpectrogram != 0) {
    	    	processSpectra();
            }

			if (mLooped) {
				int showSpectrogram = PreferencesActivity.mShowSpectrogram;
			}

    	    mMainView.keepRecordingRedrawTimerAlive();

			if (bufferFull && mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
				mOwner.runOnUiThread(new Runnable() {public void run() {
					ImageButton toggle = (ImageButton)mOwner.findViewById(R.id.toggleRecordToEnd);
					toggle.performClick();
				}});
				stoppedAtEnd = true;
				recordingElapsedTimeB = System.currentTimeMillis() - recordingStartTimeMS;
			}
		}

		// A is the time of the last read, B the moment the end was reached (0 if it never was),
		// and C the loop exit.
		long recordingElapsedTimeA = timeReadReturnedMS - recordingStartTimeMS;
		mLogger.v(0, "recordingElapsedTime A", recordingElapsedTimeA/1000.f + "s");
		mLogger.v(0, "recordingElapsedTime B", recordingElapsedTimeB/1000.f + "s");
		long recordingStopTime = System.currentTimeMillis();
		long recordingElapsedTimeC = recordingStopTime - recordingStartTimeMS;
		mLogger.v(0, "recordingElapsedTime C", recordingElapsedTimeC/1000.f + "s");

		stopRecording();
		
		// Every exit path of stopRecording also calls indent(-1).
		Logger.indent(-1);
    }

    private void stopRecording() {
    	mLogger.v(1, "stopRecording", " ");

		if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                  mAudioRecord.stop();

                  while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING); //busy-wait until the recorder leaves the recording state

                  long startTime = System.currentTimeMillis();
                  while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && System.currentTimeMillis() - startTime < 5000) {
                	  try {
    					mLogger.v(0, "stopRecording", "Sleeping...");
                    	  Thread.sleep(20);
                	  } catch (Exception e) {
                	  }
                  }
            }

		// Pairs with lockScreen at the start of processRecording.
		mOwner.unlockScreen();

		// Resets the beat state so the next recording starts waiting for a fresh beat.
		mNumSpectraInHistory = 0;
		mWaitingForNextBeatToStart = true;
		mBeatStatus = Beat.DEFAULT;

        if (PreferencesActivity.mShowSpectrogram == 0)
        	Logger.indent(-1);
        else {
            if (mRecordingDesc.mSpectrogram != null)
            	mRecordingDesc.mSpectrogram.finishRecording(mOwner);

            if (mLooped && mRecordingStartPos != 0) {
            	//Rotate the looped buffer so the oldest sample comes first
            	mLogger.v(0, "Shifting looped recording", mRecordingStartPos + " ");
            	short[] temp = null;
            	int tempSize = mRecordingStartPos;
            	// Allocation halves after each OutOfMemoryError, so the rotation runs in smaller
            	// chunks when memory is tight. Each pass moves the first tempSize samples to the
            	// end, rotating the buffer left by tempSize. Example: start position 10 with
            	// tempSize 5 takes two passes.
            	while (tempSize > 0) {
            		try {
            			temp = new short[tempSize];
            			break;
            		} catch (OutOfMemoryError ex) {
            		}
            		tempSize /= 2;
            	}
            	int numShifts = (int)Math.ceil((float)mRecordingStartPos/tempSize);
            	int remainder = mRecordingStartPos%tempSize;
            	for (int shift = 0; shift < numShifts; ++shift) {
            		System.arraycopy(mRecordingDesc.mRecordingSrt, 0, temp, 0, tempSize);
            		System.arraycopy(mRecordingDesc.mRecordingSrt, tempSize, mRecordingDesc.mRecordingSrt, 0, mRecordingDesc.mRecordingSrt.length-tempSize);
            		System.arraycopy(temp, 0, mRecordingDesc.mRecordingSrt, mRecordingDesc.mRecordingSrt.length-tempSize, tempSize);
            	}

            	// The buffer now runs in time order from index 0, so both positions return to the
            	// start.
            	mRecordingEndPos = 0;
            	mRecordingStartPos = 0;
            }

    		mPlayBack.rewindSelection(false);
    		mMainView.stopRecordingRedrawTimer();
    		mMainView.setup(false);

    		mOwner.runOnUiThread(new Runnable() {public void run() {
    			mMainView.eraseView();
	    		mMainView.invalidateCarefully();
    		}});

			if (mRecordingDesc.mSpectrogram != null) {
				// The lock count is cleared before the remaining spectra are generated.
				mNumFTThreadLocks = 0;
				generateRemainingSpectra(false);
			}
			Logger.indent(-1);
        }
    }

    private void processLevel() {
    	int maxSample = 0;
    	if (PreferencesActivity.mSampleBytes == 2) {
    		for (int i = 0; i < mBufferFrames; ++i) {
    			int sample = (int)mReceivedAudioBufferSrt[i];
    			if (sample >= 0) {
    				if (sample > maxSample)
    					maxSample = sample;
    			}
    			else {
    				if (-sample > maxSample)
    					maxSample = -sample;
    			}
    		}
    	}
		// The largest magnitude is at most 32768, so its square (1073741824) still fits in an int.
		// That gives about 90.3 dB. A silent buffer gives log10(0), which is negative infinity.
		// Only the 16-bit path fills maxSample.
		mLevelDB = 10*(float)Math.log10(maxSample*maxSample);
    }

    private void processBeatCounter_step1_analyzeSpectralPower(int startIdx, int endIdx, float[] spectrumf) {
		float totalSpectraValue = 0;
		int idx = 0;
		// idx is incremented before use, so the first bin read is mSpectrogramStartBin, or bin 1
		// when that is 0. One bin is read per two entries of the startIdx..endIdx range.
		if (PreferencesActivity.mSpectrogramStartBin > 0)
			idx = PreferencesActivity.mSpectrogramStartBin - 1;
		for (int i = startIdx; i < endIdx; i+=2) {
			++idx;
			totalSpectraValue += spectrumf[idx];
		}

		// Running mean updated in constant time: scale back to a sum, drop the slot being
		// overwritten, add the new value, then rescale. The float and int overloads share the same
		// means and write positions, so only one of them should feed a given recording.
		mMeanTotalSpectraValueBrief *= (float)mTotalSpectraFValueHistoryBrief.length;
    	mMeanTotalSpectraValueBrief -= mTotalSpectraFValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos];
    	mMeanTotalSpectraValueBrief += totalSpectraValue;
    	mMeanTotalSpectraValueBrief /= (float)mTotalSpectraFValueHistoryBrief.length;
		mTotalSpectraFValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryBriefNextPos = (mTotalSpectraValueHistoryBriefNextPos+1) % mTotalSpectraFValueHistoryBrief.length;

		mMeanTotalSpectraValueExtended *= (float)mTotalSpectraFValueHistoryExtended.length;
		mMeanTotalSpectraValueExtended -= mTotalSpectraFValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos];
    	mMeanTotalSpectraValueExtended += totalSpectraValue;
    	mMeanTotalSpectraValueExtended /= (float)mTotalSpectraFValueHistoryExtended.length;
		mTotalSpectraFValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryExtendedNextPos = (mTotalSpectraValueHistoryExtendedNextPos+1) % mTotalSpectraFValueHistoryExtended.length;

		if (++mNumSpectraInHistory > mTotalSpectraFValueHistoryExtended.length)
			mNumSpectraInHistory = mTotalSpectraFValueHistoryExtended.length;
    }

    private void processBeatCounter_step1_analyzeSpectralPower(int startIdx, int endIdx, int[] spectrumQuant) {
    	int totalSpectraValue = 0;
		int idx = 0;
		if (PreferencesActivity.mSpectrogramStartBin > 0)
			idx = PreferencesActivity.mSpectrogramStartBin - 1;
		for (int i = startIdx; i < endIdx; i+=2) {
			++idx;
			totalSpectraValue += spectrumQuant[idx];
		}

		mMeanTotalSpectraValueBrief *= (float)mTotalSpectraQuantValueHistoryBrief.length;
    	mMeanTotalSpectraValueBrief -= (float)mTotalSpectraQuantValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos];
    	mMeanTotalSpectraValueBrief += (float)totalSpectraValue;
    	mMeanTotalSpectraValueBrief /= (float)mTotalSpectraQuantValueHistoryBrief.length;
		mTotalSpectraQuantValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryBriefNextPos = (mTotalSpectraValueHistoryBriefNextPos+1) % mTotalSpectraQuantValueHistoryBrief.length;

		mMeanTotalSpectraValueExtended *= (float)mTotalSpectraQuantValueHistoryExtended.length;
		mMeanTotalSpectraValueExtended -= (float)mTotalSpectraQuantValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos];
    	mMeanTotalSpectraValueExtended += (float)totalSpectraValue;
    	mMeanTotalSpectraValueExtended /= (float)mTotalSpectraQuantValueHistoryExtended.length;
		mTotalSpectraQuantValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryExtendedNextPos = (mTotalSpectraValueHistoryExtendedNextPos+1) % mTotalSpectraQuantValueHistoryExtended.length;

		if (++mNumSpectraInHistory > mTotalSpectraQuantValueHistoryExtended.length)
			mNumSpectraInHistory = mTotalSpectraQuantValueHistoryExtended.length;
    }

	private void processBeatCounter_step2_updateBeatStatus(int spectrumPosThisBeat) {
    	// Only the float histories are scanned here, even when the int overload filled the means.
    	float minValBrief = mTotalSpectraFValueHistoryBrief[0];
    	for (int i = 1; i < mTotalSpectraFValueHistoryBrief.length; ++i)
    		if (mTotalSpectraFValueHistoryBrief[i] < minValBrief)
    			minValBrief = mTotalSpectraFValueHistoryBrief[i];
    	float minValExtended = mTotalSpectraFValueHistoryExtended[0];
    	for (int i = 1; i < mTotalSpectraFValueHistoryExtended.length; ++i)
    		if (mTotalSpectraFValueHistoryExtended[i] < minValExtended)
    			minValExtended = mTotalSpectraFValueHistoryExtended[i];
		float meanTotalSpectraValueFlooredBrief = mMeanTotalSpectraValueBrief - minValBrief;
		float meanTotalSpectraValueFlooredExtended = mMeanTotalSpectraValueExtended - minValExtended;

		mBeatStatus = Beat.DEFAULT;
		if (mWaitingForNextBeatToStart) {
			// The two thresholds give hysteresis. A beat starts above 1.5 times the extended
			// floored mean and ends below 1/sqrt(1.5), about 0.82 times it. Each mean has its
			// history's minimum subtracted first.
			if (meanTotalSpectraValueFlooredBrief > mBeatDetectionThreshold*meanTotalSpectraValueFlooredExtended) {
				mBeatStatus = Beat.START;
				mWaitingForNextBeatToStart = !mWaitingForNextBeatToStart;
				mTimeOfLastBeatStart = spectrumPosThisBeat;
			}
			// Dividing by mHalfTransformDurationSecs turns seconds into spectrum positions.
			// Example: at 0.02 s per position, 5 s is 250 positions.
			if (spectrumPosThisBeat - mTimeOfLastBeatEnd > (int)Math.round(5.0/mHalfTransformDurationSecs) &&
					PreferencesActivity.mShowOccasionalHelpMsgs != 0 &&
					spectrumPosThisBeat - mTimeOfLastBeatThresholdToast > (int)Math.round(10.0/mHalfTransformDurationSecs)) { //Every ten seconds, max, please
				mOwner.showToast("The beats are not exceeding the upper threshold. Consider tightening the threshold gap.", true);
				mTimeOfLastBeatThresholdToast = spectrumPosThisBeat;
			}
		}
		else {
			float lowerThreshold = 1.f/(float)Math.sqrt(mBeatDetectionThreshold);
			if (meanTotalSpectraValueFlooredBrief < meanTotalSpectraValueFlooredExtended*lowerThreshold) {
				mBeatStatus = Beat.END;
				mWaitingForNextBeatToStart = !mWaitingForNextBeatToStart;
				mTimeOfLastBeatEnd = spectrumPosThisBeat;
			}
			if (spectrumPosThisBeat - mTimeOfLastBeatStart > (int)Math.round(5.0/mHalfTransformDurationSecs) &&
					PreferencesActivity.mShowOccasionalHelpMsgs != 0 &&
					spectrumPosThisBeat - mTimeOfLastBeatThresholdToast > (int)Math.round(10.0/mHalfTransformDurationSecs)) { //Every ten seconds, max, please
				mOwner.showToast("The signal between beats is not dipping below the lower threshold. Consider tightening the threshold gap.", true);
				mTimeOfLastBeatThresholdToast = spectrumPosThisBeat;
			}
		}
    }
}
