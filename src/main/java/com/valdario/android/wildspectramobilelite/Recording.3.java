package com.valdario.android.wildspectramobilelite;

import android.graphics.Color;
import android.media.AudioRecord;
import android.widget.ImageButton;
import java.util.Random;

public class Recording {
	private PlayBack mPlayBack = null;
	/**
	 * A half transform is the hop between spectra. For example, 1024 frames gives 512.
	 */
	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames / 2;
	private int mBufferHalfTransforms = 0;
	private long mBufferTimeMS = 0L;
	private MaxSpectraCalcedPerBufferRecord mActiveMaxSpectraCalcedPerBufferRecord = null;
	private int[] mMaxSpectraCalcedPerBufferHistory = new int[10];
    private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short)PreferencesActivity.mNumChannels, PreferencesActivity.mSampleRate, (short)PreferencesActivity.mSampleBytes, null, null);
    private int mRecordingStartPos = 0;
    private int mRecordingEndPos = 0;
    private boolean mLooped = false;
    private int mNumSpectraInHistory = 0;
    private int mTotalSpectraValueHistoryBriefNextPos = 0;
    private int mTotalSpectraValueHistoryExtendedNextPos = 0;
    private float mMeanTotalSpectraValueExtended = 0;
    private float mMeanTotalSpectraValueBrief = 0;
    private boolean mWaitingForNextBeatToStart = true;
    private Beat mBeatStatus = Beat.DEFAULT;
    private int mTimeOfLastBeatStart = 0;
    private int mTimeOfLastBeatEnd = 0;
    private int mTimeOfLastBeatThresholdToast = 0;
    private int[] mBeatStartTransformIndices = null;
    private int mBeatStartTransformIndicesNextPos = 0;
    
	public enum Beat {DEFAULT, START, END};

    private boolean[] mBeatHistoryFull;
    private double[] mBeatsPerSec;
    private double[] mBeatErrorSecsPerDay;
    private boolean[] mNonWeakSpectraHistory;
    private boolean[] mNonStrongSpectraHistory;
	
	// Members: Recording, Threading
    private boolean mRecordingFinishedAndSettled = true;
	private Logger mLogger = new Logger("Rec");
    private MainActivity mOwner = null;
    private MainView mMainView = null;
    private short[][] mArtificialSignals = null;
    private int[] mArtificialSignalIndices = null;
    private int mFirstSampleOfNextChunk = 0;
    private double mSampleOfNextClick = 0;
    private double mSamplesBetweenClicks = 0;
    private int mNumFTThreadLocks = 0;
    private AudioRecord mAudioRecord = null;

	public void cleanStop() {
		mLogger.v(1, "cleanStop", " ");
		if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			Runnable stopRecording = new Runnable() {
				public void run() {
					// The stop goes through the button matching the current mode, so the button
					// and activity state switch as if the user tapped it.
					ImageButton toggleRecord = ((ImageButton)mOwner.findViewById(mOwner.getState() == MainActivity.State.RECORDING_FOREVER ? R.id.toggleRecordForever : R.id.toggleRecordToEnd));
					toggleRecord.performClick();
				}
			};
			mOwner.runOnUiThread(stopRecording);
    		long startTime = System.currentTimeMillis();
    		// Polls every 20 ms, for at most 5 s, until the processing thread has returned from
    		// processRecording(). The stop runs on the UI thread, so this thread can only wait for
    		// it.
    		while (!mRecordingFinishedAndSettled && System.currentTimeMillis()-startTime<5000) {
        		try {
        			mLogger.v(0, "cleanStop", "Sleeping...");
					Thread.sleep(20);
				} catch (Exception e) {}
    		}
    		if (!mRecordingFinishedAndSettled) {
    			mLogger.v(0, "cleanStop", "Finishing without waiting for recording to settle!!!");
    		}
		}
		// Each exit path of these methods ends with an indent of -1, either directly or through a
		// level -1 log call.
		Logger.indent(-1);
	}

	public boolean toggleRecord(boolean startRecording) {
		mLogger.v(1, "toggleRecord", startRecording+",  Gain: "+PreferencesActivity.mInvGain+"  "+Spectrogram.invGainToGainLevel(PreferencesActivity.mInvGain));
        if (startRecording) {
        	// Recording with every visual off is refused, since nothing would be shown.
        	if (PreferencesActivity.mShowBeats==0 && PreferencesActivity.mShowIntegratedSpectra==0 && PreferencesActivity.mShowWaveform==0 && PreferencesActivity.mShowMeter==0 && PreferencesActivity.mShowSpectrum==0 && PreferencesActivity.mShowSpectrogram==0) {
        		mOwner.showToast(mOwner.getString(R.string.noVisualsErr), true);
    			Logger.indent(-1);
        		return false;
        	}
            try {
            	mNumFTThreadLocks = 0;
            	killFTThread(false);
            	
        		if (!init(mOwner))
        			throw new Exception("Recording.toggleRecord init() failed.");
        		
        		// A recorder that is not STATE_INITIALIZED means the device rejected the chosen
        		// rate, channel or sample-size preferences.
        		if (mAudioRecord==null || mAudioRecord.getState()!=AudioRecord.STATE_INITIALIZED) {
            		mOwner.showToast(mOwner.getString(R.string.hardwareDoesNotSupportSettings)+" (change preferences)", true);
            		mOwner.notifyPlaybackCompleted();
        			Logger.indent(-1);
                	return false;
        		}
        		
        		allocateRecordingAndSpectrogram(mOwner);

        		// For example, a sample rate of 44100 with 512 half frames gives about 86.13 half
        		// transforms per second.
        		double halfTransformsPerSec = (double)PreferencesActivity.mSampleRate/(double)mTransformHalfFrames;
        		mMainView.setHalfTransformsPerSec(halfTransformsPerSec);
        		mMainView.setNextDrawMode(MainView.NextDrawMode.RECORDING);
            	for (int x=0; x<mNonWeakSpectraHistory.length; ++x)
            		mNonStrongSpectraHistory[x] = mNonWeakSpectraHistory[x] = true;

            	if (PreferencesActivity.mShowSpectrogram!=0) {
	    			// We might not have enough memory for these allocations
	        		if (mRecordingDesc.mRecordingSrt==null || mRecordingDesc.mSpectrogram==null) {
	        			mRecordingDesc.mRecordingByt=null;
	        			mRecordingDesc.mRecordingSrt=null;
						mOwner.showError(mOwner.getString(R.string.notEnoughMemoryError1));
						mAudioRecord.stop();
						mLogger.v(-1, "Stop", " ");
						return false;
	        		}
            	}
            	else {
	    			// We might not have enough memory for these allocations
	        		if (mRecordingDesc.mRecordingSrt==null) {
	        			mRecordingDesc.mRecordingByt=null;
	        			mRecordingDesc.mRecordingSrt=null;
						mOwner.showError(mOwner.getString(R.string.notEnoughMemoryError2));
						mAudioRecord.stop();
						mLogger.v(-1, "Stop", " ");
						return false;
	        		}
            	}
            	if (mRecordingDesc.mSpectrogram!=null)
                	mRecordingDesc.mSpectrogram.init();

            	mRecordingEndPos = 0;
            	mRecordingStartPos = 0;
            	mLooped = false;

            	mNumSpectraInHistory = 0;
            	mTotalSpectraValueHistoryBriefNextPos = 0;
            	mTotalSpectraValueHistoryExtendedNextPos = 0;
            	mMeanTotalSpectraValueExtended = 0;
            	mMeanTotalSpectraValueBrief = 0;

            	mWaitingForNextBeatToStart = true;
            	mBeatStatus = Beat.DEFAULT;
            	mTimeOfLastBeatThresholdToast = 0;
            	// Beat timing restarts from time 0 for each recording.
            	int simTime = 0;
            	mTimeOfLastBeatEnd = simTime;
            	mTimeOfLastBeatStart = simTime;
            	mBeatStartTransformIndicesNextPos = 0;
            	if (mBeatStartTransformIndices!=null)
	        		for (int b=0; b<mBeatStartTransformIndices.length; ++b)
	            		mBeatStartTransformIndices[b] = -1;

            	if (mBeatsPerSec!=null)
	            	for (int b=0; b<mBeatsPerSec.length; b++)
	            		mBeatsPerSec[b] = 0.0;
            	if (mBeatErrorSecsPerDay!=null)
	            	for (int b=0; b<mBeatErrorSecsPerDay.length; b++)
	            		mBeatErrorSecsPerDay[b] = 0.0;
            	mBeatHistoryFull[0] = mBeatHistoryFull[1] = mBeatHistoryFull[2] = false;

                if (mPlayBack!=null)
                	mPlayBack.rewindRecording();
                // Capture starts only after every buffer, history and beat counter above has been
                // reset. The processing thread reads them as soon as it starts.
                mAudioRecord.startRecording();
				mLogger.v(0, "Start", " ");
				
        		int nBins = getNumSpectrumBins();
        		int maxSpectrogramHeight = MainView.determineMaxSpectrogramHeight(mMainView.getHeight(), nBins);
				if (PreferencesActivity.mShowSpectrogram!=0 && PreferencesActivity.mSpectrumType!=3 && PreferencesActivity.mSpectrumType!=4 && PreferencesActivity.mSpectrumType!=5 && maxSpectrogramHeight<nBins)
					mOwner.showToast(mOwner.getString(R.string.transformSizeExceedsViewSizeToast), true);

				if (mRecordingDesc.mSpectrogram!=null  &&  mRecordingDesc.mSpectrogram.getHeight()<=129)
				{
					mOwner.getTipsManager().showTip("DB_VIEW", false);
				}
				
				if (PreferencesActivity.mShowBeats!=0) {
					boolean mineFit = (PreferencesActivity.mShowMeter!=0 || PreferencesActivity.mShowWaveform!=0) || (PreferencesActivity.mShowSpectrum!=0 || PreferencesActivity.mMinSpectrogramHeight!=-1) || PreferencesActivity.mMaxFrameRate!=30;
        			if (PreferencesActivity.mShowBeats!=0 && mineFit) {
						mOwner.getTipsManager().showTip("BEAT_COUNTER_VIEW", false);
					}
				}
				
				final Recording owner = this;
                new Thread(new Runnable() {
                	public void run() {
        				// The flag is cleared at the start of the processing thread and set when
        				// processRecording() returns. cleanStop() waits on it.
        				mRecordingFinishedAndSettled = false;
        				owner.processRecording();
        				mRecordingFinishedAndSettled = true;
        			}
                }).start();
            } catch (IllegalArgumentException e) {
            	String em = e.getMessage();
            	// This exact message gets its own notification. Every other argument error is
            	// treated as a playback failure.
            	if (em!=null  &&  em.equals("Invalid audio source")) {
            		mOwner.notifyInvalidAudioSource();
            	}
            	else {
            		mLogger.v(0, "Exception", e.getMessage());
            		mLogger.exe(e);
            		mOwner.notifyPlaybackCompleted();
            	}
            } catch (Exception e) {
        		mLogger.v(0, "Exception", e.getMessage());
        		mLogger.exe(e);
        		mOwner.notifyPlaybackCompleted();
            }
        } else {	
    		try {
                mAudioRecord.stop();
        		mLogger.v(0, "Stop", " ");
            } catch (Exception e) {
        		mLogger.v(0, "Exception", e.getMessage());
        		mLogger.exe(e);
            }
        }
		Logger.indent(-1);
        return true;
    }
	/**
	 * Mixes every artificial signal into the buffer, each with its own wrapping read index. The
	 * sum is clamped to the 16-bit range instead of wrapping.
	 */
	private void debugGenerateArtificialTone(short[] receivedAudioBufferSrt, int readChunkSize) {
		for (int s=0; s<readChunkSize; ++s)
			receivedAudioBufferSrt[s] = 0;
		for (int t=0; t<mArtificialSignals.length; ++t) {
			for (int s=0; s<readChunkSize; ++s) {
				long sampleSum = 0;
				sampleSum += mArtificialSignals[t][mArtificialSignalIndices[t]];
				mArtificialSignalIndices[t]++;
				mArtificialSignalIndices[t] %= mArtificialSignals[t].length;
				long s_naL = (long)receivedAudioBufferSrt[s] + sampleSum;
				if (s_naL>32767)
					s_naL = 32767;
				else if (s_naL<-32768)
					s_naL = -32768;
				receivedAudioBufferSrt[s] = (short)s_naL;
			}
		}
		return;
	}
	/**
	 * At most one full-scale click is placed per chunk. Its position is jittered randomly and then
	 * clamped into the chunk.
	 */
	private void debugGenerateArtificialClick(short[] receivedAudioBufferSrt, int readChunkSize) {
		for (int s=0; s<readChunkSize; ++s)
			receivedAudioBufferSrt[s] = 0;
		int firstSampleOfThisChunk = mFirstSampleOfNextChunk;
		mFirstSampleOfNextChunk += readChunkSize;
		// For example, a chunk of 1024 starting at 2048 with the next click due at 2500 puts the
		// click near offset 452.
		if (mSampleOfNextClick<mFirstSampleOfNextChunk) {
			int samplePosOfClick = (int)Math.round(mSampleOfNextClick-(double)firstSampleOfThisChunk);
			int randRange = 64;
			samplePosOfClick = samplePosOfClick + (new Random().nextInt()%randRange - randRange/2);
			if (samplePosOfClick < 0)
				samplePosOfClick = 0;
			else if (samplePosOfClick >= readChunkSize)
				samplePosOfClick = readChunkSize-1;
			receivedAudioBufferSrt[samplePosOfClick] = 32767;
			// The next click time advances by a fractional spacing, so rounding is not accumulated
			// across clicks.
			mSampleOfNextClick += mSamplesBetweenClicks;
		}
	}
	
	// Scales the number of spectra calculated per buffer by how far processing lags behind real time
	private void processRealtimePerformance(int numStartChains, long timeReadReturnedMS, long timeOfLastSpeedCheckMS) {
		long timeSinceLastBufferMS = timeReadReturnedMS - timeOfLastSpeedCheckMS;
		// Ratio of the time since the last speed check to the audio time that should have arrived.
		// For example, 300 ms elapsed with mBufferTimeMS 100 and two chains gives 1.5, which falls
		// in the >1.25 band, so 20 becomes 16.
		double bufferTimeErr = (double)timeSinceLastBufferMS / (double)(mBufferTimeMS*numStartChains);
		int maxSpectraCalcedPerBuffer = mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer;
		int maxSpectraCalcedPerBufferOri = maxSpectraCalcedPerBuffer;

		double r = 0;
		double g = 0;
		// Red marks any lag above 1.25x, orange-ish marks slight lag, and green covers anything at
		// or below 1.05x.
		if (bufferTimeErr>5.0)           {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.2);r=1.0;g=0.0;}
		else if (bufferTimeErr>4.0)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.25);r=1.0;g=0.0;}
		else if (bufferTimeErr>3.0)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.333);r=1.0;g=0.0;}
		else if (bufferTimeErr>2.0)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.5);r=1.0;g=0.0;}
		else if (bufferTimeErr>1.5)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.667);r=1.0;g=0.0;}
		else if (bufferTimeErr>1.25)     {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.8);r=1.0;g=0.0;}
		else if (bufferTimeErr>1.1)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.91);r=1.0;g=0.25;}
		else if (bufferTimeErr>1.05)     {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*0.95);r=1.0;g=0.5;}
		else if (bufferTimeErr>0.95)     {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*1.05);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.91)     {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*1.1);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.8)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*1.25);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.667)    {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*1.5);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.5)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*2.0);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.333)    {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*3.0);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.25)     {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*4.0);r=0.0;g=0.8;}
		else if (bufferTimeErr>0.2)      {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*5.0);r=0.0;g=0.8;}
		else                             {maxSpectraCalcedPerBuffer=(int)(maxSpectraCalcedPerBuffer*10.0);r=0.0;g=0.8;}
		// Integer truncation can leave small values unchanged (5 * 1.05 = 5.25 becomes 5). Step by
		// one so the limit still moves the way the band asks.
		if (maxSpectraCalcedPerBuffer==maxSpectraCalcedPerBufferOri)
		{
			if (bufferTimeErr>1.05)
				--maxSpectraCalcedPerBuffer;
			else
				++maxSpectraCalcedPerBuffer;
		}
		// The limit stays between 2 and mBufferHalfTransforms, whatever the bands produce.
		if (maxSpectraCalcedPerBuffer<2)
			maxSpectraCalcedPerBuffer = 2;
		if (maxSpectraCalcedPerBuffer>mBufferHalfTransforms)
			maxSpectraCalcedPerBuffer = mBufferHalfTransforms;
		mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer = maxSpectraCalcedPerBuffer;
		
		float meanMaxSpectraCalcedPerBuffer = 0;
		// The mean is taken before the shift, so it covers the previous ten values and not the one
		// just set. Slot 0 holds the oldest value.
		for (int h=0; h<10; ++h)
			meanMaxSpectraCalcedPerBuffer += (float)mMaxSpectraCalcedPerBufferHistory[h];
		meanMaxSpectraCalcedPerBuffer /= 10.0;
		for (int h=0; h<10-1; ++h)
			mMaxSpectraCalcedPerBufferHistory[h] = mMaxSpectraCalcedPerBufferHistory[h+1];
		mMaxSpectraCalcedPerBufferHistory[10-1] = maxSpectraCalcedPerBuffer;
		
		if (mMainView.getShowSlowMsg())
		{
			int color = Color.argb(255, (int)Math.round(255.0*r), (int)Math.round(255.0*g), 0);
			mMainView.setTooSlowMsg(Profile.genDecimalFormat(2).format(bufferTimeErr)+"x, "+Math.round(meanMaxSpectraCalcedPerBuffer)+"/"+mBufferHalfTransforms, color);
		}
	}
	
	
}
