package com.valdario.android.wildspectramobilelite;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioRecord;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;
import java.util.Arrays;

/**
 * Holds the captured audio, its spectra and beat history, and the edit operations applied to a
 * selection of the recording.
 */
public class Recording {
	
	private short[][] mArtificialSignals = null;
	private int[] mArtificialSignalIndices = null;
	public int mSpectrumMethod = 0;
	
	private Logger mLogger = new Logger("Rec");
	
	private MainActivity mOwner = null;
	private MainView mMainView = null;
	private PlayBack mPlayBack = null;
	/**
	 * Fixed once when the object is built; a later change to the transform size does not update
	 * it. Example: 1024 frames gives 512.
	 */
	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames / 2;
	
	private double mHalfTransformDurationSecs = 0.0;
	private double mRecordingDurationSecs = 0.0;
	private int mBufferBytes = 0;
	private int mBufferFrames = 0;
	private int mRecordingBufferNumHalfTransforms = 0;
	private AudioRecord mAudioRecord = null;
	private byte[] mOverlapHalfFrameByt = null;
	private short[] mOverlapHalfFrameSrt = null;
	private float[] mOverlapHalfFrameFlt = null;
	private byte[] mReceivedAudioBufferByt = null;
	private short[] mReceivedAudioBufferSrt = null;
	private float[] mProcessingAudioBufferFlt = null;
	private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short)PreferencesActivity.mNumChannels, PreferencesActivity.mSampleRate, 
																		(short)PreferencesActivity.mSampleBytes, null, null);
	private int mRecordingNumFrames = 0;
	private int mRecordingStartPos = 0;
	private int mRecordingEndPos = 0;
	
	private float[] mBufferForPlottingFlt = null;
	private float[] mTotalSpectraFValueHistoryExtended = null;
	private int[] mTotalSpectraQuantValueHistoryExtended = null;
	private float[] mTotalSpectraFValueHistoryBrief = null;
	private int[] mTotalSpectraQuantValueHistoryBrief = null;
	private float mBeatDetectionThreshold = 1.5f;
	private int[] mBeatStartTransformIndices = null;
	private int[] mNumBeatsSincePrevBeatHistory = null;
	private final int[] mBeatsRateHistoryLenSecs;
	
	private double[] mIntegratedSpectraHistory;
	private int mIntegratedSpectraHistoryTimeScale;
	
	private DoubleFFT_1D mFFT;
	private FloatFFT_1D mFFTf;
	private FFT_B_dbl mFFT2;
	private FFT_B_flt mFFT2f;
	private WindowFtn mWindowFtn;
	private float[] mSpectrumFlt;
	private int[] mSpectrumQuant;
	private float[] mOctaveBands;
	private int mBaseFrequencyNumBins;
	
	private int mPendingGainChange;
	
	private int mLastOpIdx;
	private String mLastOpDesc;
	private int mOpSetGainOrMaxDBLastVal;
	private double mOpAmplifyLastVal;
	
	
	/**
	 * Allocates the buffers for the chosen precision and sample width, nulling the other
	 * precision's buffers. Returns false after freeing everything on out of memory.
	 */
	private boolean setupBuffers() {
		
		boolean success = true;
		try {
			if (PreferencesActivity.mSpectrumType == 3 ||
				PreferencesActivity.mSpectrumType == 4 ||
				PreferencesActivity.mSpectrumType == 5) {
				generateOctaveSpecs();
			}
			
			if (PreferencesActivity.mDoublePrecisionFloats != 0) {
				mFFT = new DoubleFFT_1D(PreferencesActivity.mTransformFrames);
				mFFT2 = new FFT_B_dbl(PreferencesActivity.mTransformFrames);
				mWindowFtn = new WindowFtn(PreferencesActivity.mWindowType, PreferencesActivity.mTransformFrames, true);
				
				mOverlapHalfFrameFlt = null;
				mProcessingAudioBufferFlt = null;
				mFFTf = null;
				mFFT2f = null;
				mSpectrumFlt = null;
				mSpectrumQuant = null;
				mOctaveBands = null;
			}
			else {
				mOverlapHalfFrameFlt = (PreferencesActivity.mSampleBytes == 2) ?
												new float[mTransformHalfFrames*PreferencesActivity.mNumChannels] : null;
				mProcessingAudioBufferFlt = new float[PreferencesActivity.mTransformFrames + 1];
				mFFTf = new FloatFFT_1D(PreferencesActivity.mTransformFrames);
				mFFT2f = new FFT_B_flt(PreferencesActivity.mTransformFrames);
				mWindowFtn = new WindowFtn(PreferencesActivity.mWindowType, PreferencesActivity.mTransformFrames, false);
				mSpectrumFlt = new float[getNumSpectrumBins()];
				mSpectrumQuant = new int[getNumSpectrumBins()];
				mOctaveBands = null;
				mOctaveBands = (PreferencesActivity.mSpectrumType == 3 ||
								PreferencesActivity.mSpectrumType == 4 ||
								PreferencesActivity.mSpectrumType == 5) ?
											new float[getNumSpectrogramBins()] : null;
				
				mFFT = null;
				mFFT2 = null;
			}
			
			// Only one of the byte or short buffers exists; a sample width other than 1 or 2
			// leaves both null.
			mOverlapHalfFrameByt = (PreferencesActivity.mSampleBytes == 1) ?
											new byte[mTransformHalfFrames*PreferencesActivity.mNumChannels] : null;
			mOverlapHalfFrameSrt = (PreferencesActivity.mSampleBytes == 2) ?
											new short[mTransformHalfFrames*PreferencesActivity.mNumChannels] : null;
			mReceivedAudioBufferByt = (PreferencesActivity.mSampleBytes == 1) ?
											new byte[mBufferBytes] : null;
			mReceivedAudioBufferSrt = (PreferencesActivity.mSampleBytes == 2) ?
											new short[mBufferFrames] : null;
		}
		catch (java.lang.OutOfMemoryError e) {
			mLogger.v(0, "setup", "MEMORY ALLOCATION FAILURE");
			mFFT = null;
			mFFT2 = null;
			mWindowFtn = null;
			mProcessingAudioBufferFlt = null;
			mOverlapHalfFrameFlt = null;
			mFFTf = null;
			mFFT2f = null;
			mWindowFtn = null;
			mSpectrumFlt = null;
			mSpectrumQuant = null;
			mOctaveBands = null;
			mReceivedAudioBufferByt = null;
			mOverlapHalfFrameByt = null;
			mReceivedAudioBufferSrt = null;
			mOverlapHalfFrameSrt = null;
			success = false;
			//Null out whatever memory was allocated; callers check the return value.
		}
		return success;
	}
	
	/**
	 * Does nothing once a recording buffer exists.
	 */
	private void allocateRecordingAndSpectrogram(Context context) {
		if (mRecordingDesc.mRecordingSrt == null) {
			mLogger.v(1, "allocateRecordingAndSpectrogram", " ");
			// Example: 44100 Hz with 512 half frames gives about 86.1 half transforms per second;
			// a 480-pixel view then spans about 5.6 s, so the 10 s first try halves once to 5 s,
			// falls below the minimum and gives up.
			double halfTransformsPerSec = (double)PreferencesActivity.mSampleRate / mTransformHalfFrames;
			mHalfTransformDurationSecs = 1.0 / halfTransformsPerSec;
			double viewWidthDurationSec = mMainView.getWidth() / halfTransformsPerSec;
			int samplesPerSecond = (int)PreferencesActivity.mSampleRate;
			int samplesPerRecordingBuffer = mBufferFrames / (int)PreferencesActivity.mNumChannels;
			// Example: 4096 mono frames per buffer at 44100 Hz gives about 10.8 buffers per
			// second.
			double audioRecordBuffersPerSec = (double)samplesPerSecond / samplesPerRecordingBuffer;
			final double kDurationPad = 1.0;
			Math.max(viewWidthDurationSec + kDurationPad, 1.0);
			//At least a screenful of data, clamped to [1, 10] seconds
			final double kMinRecordingDurationSecs = Math.max(Math.min(viewWidthDurationSec, 10.0), 1.0);
			final double kMaxRecordingDurationSecs = 10;
			
			// Starts at the longest duration; the loop below shortens it.
			mRecordingDurationSecs = kMaxRecordingDurationSecs;
			if (mRecordingDurationSecs < kMinRecordingDurationSecs) {
				mRecordingDurationSecs = kMinRecordingDurationSecs;
			}
			final int minRecordingNumAudioRecordBuffers = (int)(audioRecordBuffersPerSec * kMinRecordingDurationSecs);
			final int minRecordingNumFrames = mBufferFrames * minRecordingNumAudioRecordBuffers;
			
			mRecordingEndPos = 0;
			mRecordingStartPos = 0;
			//Try the longest recording first, halving its duration after each allocation failure
			while (true) {
				mRecordingDesc.mRecordingByt = null;
				mRecordingDesc.mRecordingSrt = null;
				mRecordingDesc.mSpectrogram = null;
				// Recording length is a whole number of AudioRecord buffers, truncated toward
				// zero.
				final int recordingNumAudioRecordBuffers = (int)(mRecordingDurationSecs * audioRecordBuffersPerSec);
				mRecordingNumFrames = mBufferFrames * recordingNumAudioRecordBuffers;
				// Both sides carry the channel count, so this is frames against the minimum;
				// leaving here keeps mRecordingSrt null and ends in the failure return below.
				if (mRecordingNumFrames * PreferencesActivity.mNumChannels < PreferencesActivity.mNumChannels * minRecordingNumFrames) {
					break;
				}
				
				// Number of half-transform columns the recording holds.
				mRecordingBufferNumHalfTransforms = mRecordingNumFrames / (mTransformHalfFrames*PreferencesActivity.mNumChannels);
				mLogger.v(0, "Allocating recording buffer", mRecordingDurationSecs + "s, " + mRecordingNumFrames + " frames");
				try {
					ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					mLogger.v(0, "Memory Info A", "availMem: " + mi.availMem + "B, " + Math.round(mi.availMem / 1000.0f) + "KB, " + Math.round(mi.availMem / 1000000.0f) + "MB");
					mLogger.v(0, "Memory Info A", "threshold/lowMemory: " + mi.threshold + "  " + mi.lowMemory);
					mRecordingDesc.mRecordingSrt = new short[mRecordingNumFrames*PreferencesActivity.mNumChannels];
					mRecordingDesc.mSpectrogram = (PreferencesActivity.mShowSpectrogram != 0) ?
							new Spectrogram(mOwner, this, getNumSpectrogramBins(), mRecordingBufferNumHalfTransforms, getNumSpectrogramBins()) : null;
					
					if (PreferencesActivity.mShowSpectrogram != 0) {
						mRecordingDesc.mSpectrogram = new Spectrogram(mOwner, this, getNumSpectrogramBins(), mRecordingBufferNumHalfTransforms, getNumSpectrogramBins());
						
						// A view wider than the recording's columns gets extra fill.
						final int extraWidth = mMainView.getWidth() - mRecordingBufferNumHalfTransforms;
						if (extraWidth > 0) {
							mRecordingDesc.mSpectrogram.createScreenFillSpectrogramBC(mMainView.getWidth());
						}
					}
					else {
						mRecordingDesc.mSpectrogram = null;
					}
					Spectrogram.generateUnscaledDBSpectraLookupTable();
					// Types 2, 3 and 5 scale the table by max dB; every other type scales it by
					// inverse gain.
					if (PreferencesActivity.mSpectrumType == 3 ||
						PreferencesActivity.mSpectrumType == 2 ||
						PreferencesActivity.mSpectrumType == 5) {
						Spectrogram.generateSpectraLookupTable(PreferencesActivity.mMaxDB, mBaseFrequencyNumBins);
					}
					else {
						Spectrogram.generateSpectraLookupTable(PreferencesActivity.mInvGain, mBaseFrequencyNumBins);
					}
					
					mTotalSpectraFValueHistoryBrief = null;
					mTotalSpectraFValueHistoryExtended = null;
					mTotalSpectraQuantValueHistoryBrief = null;
					mTotalSpectraQuantValueHistoryExtended = null;
					if (PreferencesActivity.mShowBeats != 0) {
						final float kBriefHistorySpanSecs = 0.01f;
						// At least one entry; at 44100 Hz with 512 half frames one half transform
						// lasts about 11.6 ms, so 0.01 s rounds to 1 entry and 2 s below to 172.
						final int kHalfTransformHistoryLenBrief = (int)Math.max(Math.round(kBriefHistorySpanSecs / mHalfTransformDurationSecs), 1L);
						final int  totalSpectraValueHistoryBriefLen = Math.min(mRecordingNumFrames, kHalfTransformHistoryLenBrief);
						mTotalSpectraFValueHistoryBrief = new float[totalSpectraValueHistoryBriefLen];
						mTotalSpectraQuantValueHistoryBrief = new int[totalSpectraValueHistoryBriefLen];
						final float kExtendedHistorySpanSecs = 2.0f;
						final int kHalfTransformHistoryLenExtended = (int)Math.max(Math.round(kExtendedHistorySpanSecs / mHalfTransformDurationSecs), 1L);
						final int totalSpectraValueHistoryExtendedLen = Math.min(mRecordingNumFrames, kHalfTransformHistoryLenExtended);
						mTotalSpectraFValueHistoryExtended = new float[totalSpectraValueHistoryExtendedLen];
						mTotalSpectraQuantValueHistoryExtended = new int[totalSpectraValueHistoryExtendedLen];
						
						// Room for 20 beats per second of the first history length; -1 marks an
						// empty slot.
						final int kMaxNumBeatsInExtendedHistory = mBeatsRateHistoryLenSecs[0]*20;
						mBeatStartTransformIndices = new int[kMaxNumBeatsInExtendedHistory];
						for (int i=0; i<mBeatStartTransformIndices.length; ++i) {
							mBeatStartTransformIndices[i] = -1;
						}
						mNumBeatsSincePrevBeatHistory = new int[20];
					}
					mIntegratedSpectraHistory = new double[(int)mMainView.getWidth()];
					
					am.getMemoryInfo(mi);
					mLogger.v(0, "Memory Info B", "availMem: " + mi.availMem + "B, " + Math.round(mi.availMem / 1000.0f) + "KB, " + Math.round(mi.availMem / 1000000.0f) + "MB");
					mLogger.v(0, "Memory Info B", "threshold/lowMemory: " + mi.threshold + "  " + mi.lowMemory);
					break;
				}
				catch (java.lang.OutOfMemoryError e) {
					//Drop whatever was allocated and retry with a shorter recording.
					mLogger.v(0, "allocateRecordingAndSpectrogram", "Out of memory, trying again");
					mRecordingDesc.mRecordingByt = null;
					mRecordingDesc.mRecordingSrt = null;
					mRecordingDesc.mSpectrogram = null;
					mRecordingDurationSecs *= 0.5;
					if (mRecordingDurationSecs < kMinRecordingDurationSecs) {
						break;
					}
				}
			}
			// Types 0 and 2 map to method 2, types 1 and 3 to 5 map to 0, and any other type
			// leaves mSpectrumMethod as it was; this runs even when allocation failed.
			if (PreferencesActivity.mSpectrumType == 0) {
				mSpectrumMethod = 2;
			}
			else if (PreferencesActivity.mSpectrumType == 1) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == 2) {
				mSpectrumMethod = 2;
			}
			else if (PreferencesActivity.mSpectrumType == 3) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == 4) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == 5) {
				mSpectrumMethod = 0;
			}
			if (mRecordingDesc.mRecordingSrt == null) {
				mLogger.v(1, "allocateRecordingAndSpectrogram", "MEMORY ALLOCATION FAILED");
				return;
			}
			
			mArtificialSignals = null;
			mArtificialSignalIndices = null;
			Logger.indent(-1);
		}
	}
	
	private short[] generateTone(float frequencyHz, float amplitudeShort, int type) {
		// Rounding shifts the pitch: 44100 / 440 = 100.2 gives 100 samples, a 441 Hz tone. A
		// frequency above twice the sample rate gives an empty array.
		final int numSamplesPerPeriod = Math.round(PreferencesActivity.mSampleRate / frequencyHz);
		final short[] artificialSignal = new short[numSamplesPerPeriod];
		for (int i=0; i<numSamplesPerPeriod; ++i) {
			// 6.2831855f is 2π, so one full sine period spans the array. Amplitudes above 32767 do
			// not fit the short cast.
			artificialSignal[i] = (short)Math.round(Math.sin((float)i/(float)numSamplesPerPeriod*6.2831855f)*amplitudeShort);
		}
		//Type 1 turns the sine into a square wave
		if (type == 1) {
			for (int i=0; i<numSamplesPerPeriod; ++i) {
				// Zero samples go to the positive level.
				if (artificialSignal[i] >= 0) {
					artificialSignal[i] = (short)amplitudeShort;
				}
				else {
					artificialSignal[i] = (short)-amplitudeShort;
				}
			}
		}
		return artificialSignal;
	}
	
	public void setOwner(MainActivity owner) {
		//The spectrogram shares the owner, so pass it on
		mOwner = owner;
		// The spectrogram exists only after allocation with the spectrogram shown.
		if (mRecordingDesc != null && mRecordingDesc.mSpectrogram != null) {
			mRecordingDesc.mSpectrogram.setOwner(mOwner);
		}
	}
	
	public void setMainView(MainView mainView) {
		mMainView = mainView;
	}
	
	public void setPlayBack(PlayBack playBack) {
		mPlayBack = playBack;
	}
	
	/**
	 * Changes add up in mPendingGainChange; nothing is applied here.
	 */
	public void changeGain(int invGain) {
		mLogger.v(1, "Rec:changeGain", mPendingGainChange + " + " + invGain + " = " + (mPendingGainChange+invGain));
		mPendingGainChange += invGain;
		Logger.indent(-1);
	}
	
	/**
	 * The magnitude of thresholdInc multiplies the step; 0 leaves the threshold as it is.
	 */
	public void changeBeatDetectionThreshold(int thresholdInc) {
		float beatDetectionThresholdIncrement = 0.0f;
		
		//Smaller steps near the low end, larger steps above it
		if (thresholdInc > 0) {
			if (mBeatDetectionThreshold >= 1.2f) {
				beatDetectionThresholdIncrement = 0.1f;
			}
			else if (mBeatDetectionThreshold >= 1.1f) {
				beatDetectionThresholdIncrement = 0.025f;
			}
			else {
				beatDetectionThresholdIncrement = 0.01f;
			}
		}
		else if (thresholdInc < 0) {
			if (mBeatDetectionThreshold >= 1.3f) {
				beatDetectionThresholdIncrement = 0.1f;
			}
			else if (mBeatDetectionThreshold >= 1.125f) {
				beatDetectionThresholdIncrement = 0.025f;
			}
			else {
				beatDetectionThresholdIncrement = 0.01f;
			}
		}
		
		mLogger.v(1, "changeBeatDetectionThreshold", mBeatDetectionThreshold + " + " + (thresholdInc*beatDetectionThresholdIncrement) + " = " + (mBeatDetectionThreshold + thresholdInc*beatDetectionThresholdIncrement));
		mBeatDetectionThreshold += thresholdInc * beatDetectionThresholdIncrement;
		
		//Normalize
		mBeatDetectionThreshold = Math.round(mBeatDetectionThreshold * 100.0f) / 100.0f;	//round to 2 digit precision
		// The threshold always stays within 1.01 to 5.0.
		if (mBeatDetectionThreshold < 1.01f) {
			mBeatDetectionThreshold = 1.01f;
		}
		else if (mBeatDetectionThreshold > 5.0f) {
			mBeatDetectionThreshold = 5.0f;
		}
		Logger.indent(-1);
	}
	
	/**
	 * Clamped like the stepped version, but not rounded.
	 */
	public void setBeatDetectionThreshold(float beatDetectionThreshold) {
		mBeatDetectionThreshold = beatDetectionThreshold;
		if (mBeatDetectionThreshold < 1.01f) {
			mBeatDetectionThreshold = 1.01f;
		}
		else if (mBeatDetectionThreshold > 5.0f) {
			mBeatDetectionThreshold = 5.0f;
		}
	}
	
	public void changeIntegratedSpectraHistoryTimeScale(int ishtIncrement) {
		final boolean shouldZoomIn = ishtIncrement > 0;
		
		if (shouldZoomIn) {
			// Doubling stops at 2^30 so the shift never overflows int, and halving stops at 1; a
			// scale of 0 never changes. An increment of 0 counts as zooming out.
			if (mIntegratedSpectraHistoryTimeScale < (1 << 30)) {
				mIntegratedSpectraHistoryTimeScale <<= 1;
			}
		}
		else {
			if (mIntegratedSpectraHistoryTimeScale > 1) {
				mIntegratedSpectraHistoryTimeScale >>= 1;
			}
		}
	}
	
	public void eraseBufferForPlotting() {
		if (mBufferForPlottingFlt != null) {
			Arrays.fill(mBufferForPlottingFlt, 0.0f);
		}
	}
	
	public boolean getCurrentlyRecording() {
		// Recording only when the recorder exists, initialized and actively capturing.
		return mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}
	
	public void performOperation(int opIdx) {
		killFTThread(true);	//true == stay dead, don't restart until the ops sequence is done
		switch (opIdx) {
			case 0: {
				performOperationRepeatLastOp();
				break;
			}
			case 1: {
				performOperationTrim();
				break;
			}
			case 2: {
				mOwner.showDialogOnMainThread(1000);
				break;
			}
			case 3: {
				mOwner.showDialogOnMainThread(1001);
				break;
			}
		}
		// Spectra are regenerated after every index, including dialog-only and unknown ones.
		generateRemainingSpectra(true);
	}
	
	private void performOperationRepeatLastOp() {
		// Index 0, meaning no operation yet, repeats nothing.
		switch (mLastOpIdx) {
			case 1: {
				performOperationTrim();
				break;
			}
			case 2: {
				performOperationSetGainOrMaxDB(mOpSetGainOrMaxDBLastVal);
				break;
			}
			case 3: {
				performOperationAmplify(mOpAmplifyLastVal);
				break;
			}
		}
	}
	
	private void performOperationTrim() {
		mRecordingDesc.mSpectrogram.trim();
		mPlayBack.rewindSelection(true);
		mMainView.setNumPanelsToDraw();
		mMainView.invalidateCarefully();
		mLastOpIdx = 1;
		mLastOpDesc = "Repeat Trim";
	}
	
	public void performOperationSetGainOrMaxDB(int invGainOrMaxDB) {
		int selection[] = mRecordingDesc.mSpectrogram.getSelection();
		mRecordingDesc.mSpectrogram.changeGainWhilePaused(selection, invGainOrMaxDB);
		generateRemainingSpectra(false);
		int gainLevel = Spectrogram.invGainToGainLevel(invGainOrMaxDB);
		
		//Remember
		mOpSetGainOrMaxDBLastVal = invGainOrMaxDB;
		mLastOpIdx = 2;
		// Types 0 and 1 describe the value as a gain level; all others as max dB.
		if (PreferencesActivity.mSpectrumType == 0 || PreferencesActivity.mSpectrumType == 1) {
			mLastOpDesc = "Repeat Set Gain " + gainLevel;
		}
		else {
			mLastOpDesc = "Repeat Set Max dB " + invGainOrMaxDB;
		}
	}
	
	public void performOperationAmplify(double amp) {
		// A negative factor is treated as 0, which silences the selection.
		if (amp < 0) {
			amp = 0;
		}
		int selection[] = mRecordingDesc.mSpectrogram.getSelection();
		final int irs0 = selection[0] * mTransformHalfFrames;
		final int irs1 = selection[1] * mTransformHalfFrames;
		for (int irs=irs0; irs<irs1; ++irs) {
			mRecordingDesc.mRecordingSrt[irs] *= amp;
		}
		// Every amplified column is marked dirty so the regeneration below recomputes its
		// spectrum.
		for (int hft=selection[0]; hft<selection[1]; ++hft) {
			mRecordingDesc.mSpectrogram.markDirtySpectrum(hft);
		}
		generateRemainingSpectra(false);
		
		//Remember
		mOpAmplifyLastVal = amp;
		mLastOpIdx = 3;
		// Whole factors print as integers: 2.0 gives "200%", while 1.5 gives "150.0%".
		if ((int)(amp) == amp) {
			mLastOpDesc = "Repeat Amplify " + ((int)amp)*100 + "%";
		}
		else {
			mLastOpDesc = "Repeat Amplify " + 100*amp + "%";
		}
	}
}
