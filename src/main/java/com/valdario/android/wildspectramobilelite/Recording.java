/*
 * Captures audio from an AudioRecord into a ring buffer of 16-bit samples on a worker thread. Each
 * read becomes a meter level, waveform plot data, overlapping half-frame FFT spectra and
 * Spectrogram columns, with optional octave bands, beat-rate estimates and an integrated-spectra
 * history. toggleRecord(true) runs init, setupBuffers and allocateRecordingAndSpectrogram, then
 * starts processRecording; its loop ends when the recorder leaves the recording state and calls
 * stopRecording, which unrolls the ring and starts generateRemainingSpectra. That method's
 * background thread recomputes every spectrum still marked dirty, and killFTThread with its lock
 * counter keeps it stopped while trim, gain and amplify edits change samples or gains. Settings
 * are read from static PreferencesActivity fields at each step.
 */
package com.valdario.android.wildspectramobilelite;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.widget.ImageButton;
import android.widget.Toast;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Holds the captured audio, its spectra and beat history, and the edit operations applied to a
 * selection of the recording. The samples lie in a ring buffer, kept with the data for the
 * waveform and integrated-spectrum plots.
 * <p>
 * Builds per-bin spectra from interleaved transform output, optional octave-band sums, and
 * occasional gain hints. All settings are read from static fields of PreferencesActivity.
 * <p>
 * Beat detection over spectrum positions, with rates kept for three history lengths: index 0
 * extended, 1 intermediate, 2 brief.
 */
public class Recording{
	public static final boolean DEBUG_BUFFER = false;
	public static final int DEBUG_GENERATE_ARTIFICIAL_SIGNAL = 0;

	public float[] mDebugBuffer = new float[2002+20+26];
	public int mDebugBufferPos = 0;
	public float[] mDebugBuffer2 = new float[2048];
	public int mDebugBufferPos2 = 0;
	
	public boolean mOpenCmdReceived = false;

	/**
	 * One period of each test tone, looped by debugGenerateArtificialTone; the matching entry of
	 * mArtificialSignalIndices is that tone's read position within its period.
	 */
	private short[][] mArtificialSignals = null;
	private int[] mArtificialSignalIndices = null;
	private double mArtificialClickBeatRate = 6.0;
	/**
	 * Click generator state in absolute sample counts: the first sample of the next read chunk,
	 * the sample where the next click falls, and the spacing added after each click.
	 */
	private int mFirstSampleOfNextChunk = 0;
	private double mSampleOfNextClick = 0.0;
	private double mSamplesBetweenClicks = 0.0;
	/**
	 * Cleared by toggleRecord just before the processing thread starts, and set by that thread
	 * when processRecording returns. It is volatile so the polling loop in cleanStop, on another
	 * thread, sees the worker's write.
	 */
	private volatile boolean mRecordingFinishedAndSettled = true;
	private Recording mSelf = this;
	private Logger mLogger = new Logger("Rec");
	private MainActivity mOwner = null;
	private MainView mMainView = null;
	private PlayBack mPlayBack = null;
	/**
	 * Background thread started by generateRemainingSpectra; it sets mFTThread back to null itself
	 * when it finishes.
	 */
	private Thread mFTThread = null;
	/**
	 * Stop request polled by the spectrum thread after each spectrum it computes; the thread
	 * clears it again on exit.
	 */
	private boolean mKillFTThread = false;
	/**
	 * Count of pending edit operations that keep the spectrum thread stopped. killFTThread(true)
	 * adds one, generateRemainingSpectra(true) removes one, and the thread is only restarted while
	 * the count is zero or less.
	 */
	private int mNumFTThreadLocks = 0;
	/**
	 * These three sizes come from the preferences at construction and are recomputed in init,
	 * because the preferences may change between recordings. Example: 1024 frames, mono, 16-bit
	 * gives 512 half frames, 2048 transform bytes and 1024 half-transform bytes.
	 */
	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames/2;
	private int mTransformBytes = PreferencesActivity.mTransformFrames*PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes;
	private int mTransformHalfBytes = mTransformBytes/2;
	/**
	 * Seconds per spectrum position, since successive spectra are one half transform apart; the
	 * beat code multiplies position differences by it to get seconds.
	 */
	private double mHalfTransformDurationSecs = 0.0;
	private double mRecordingDurationSecs = 0.0;
	/**
	 * Read-buffer geometry set in init. mBufferBytes is a whole number of half transforms, so
	 * mBufferHalfTransforms is exact, and mBufferTimeMS is the audio time one read covers.
	 */
	private int mBufferBytes = 0;
	private int mBufferFrames = 0;
	private int mBufferHalfTransforms = 0;
	/**
	 * Number of spectrogram columns the recording ring buffer spans.
	 */
	private int mRecordingBufferNumHalfTransforms = 0;
	private long mBufferTimeMS = 0L;
	/**
	 * The cache holds one record per settings combination. The active record's limit is the number
	 * of spectra computed per read buffer; processRealtimePerformance rescales it, and the history
	 * keeps its last ten values for the on-screen mean.
	 */
	private MaxSpectraCalcedPerBufferRecord mActiveMaxSpectraCalcedPerBufferRecord = null;
	private List<MaxSpectraCalcedPerBufferRecord> mMaxSpectraCalcedPerBufferCache = new ArrayList<>();
	private int[] mMaxSpectraCalcedPerBufferHistory = new int[10];
	private AudioRecord mAudioRecord = null;
	/**
	 * Half frame of samples carried from one transform to the next, so consecutive transforms
	 * overlap by half. Only the array that matches the sample size and precision is allocated.
	 */
	private byte[] mOverlapHalfFrameByt = null;
	private short[] mOverlapHalfFrameSrt = null;
	private float[] mOverlapHalfFrameFlt = null;
	/**
	 * Set when spectra were skipped, which means the carried half frame is no longer the one just
	 * before the next transform. processSpectra then reloads it from the buffer and skips one
	 * column instead of transforming.
	 */
	private boolean mOverlapHalfFrameDirty = true;
	private byte[] mReceivedAudioBufferByt = null;
	private short[] mReceivedAudioBufferSrt = null;
	/**
	 * Work array for one transform; realForward transforms it in place, so it holds the spectrum
	 * afterwards.
	 */
	private float[] mProcessingAudioBufferFlt = null;
	private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short)PreferencesActivity.mNumChannels, PreferencesActivity.mSampleRate, (short)PreferencesActivity.mSampleBytes, null, null);
	/**
	 * Ring-buffer bookkeeping, in indices of the recording short array. mRecordingEndPos is the
	 * next write index. Once the ring has wrapped, mLooped is true and mRecordingStartPos follows
	 * mRecordingEndPos, so the oldest sample sits at the write index.
	 */
	private int mRecordingNumFrames = 0;
	private int mRecordingStartPos = 0;
	private int mRecordingEndPos = 0;
	private boolean mLooped = false;
	/**
	 * Waveform samples for the plot, one per pixel, filled right to left from the newest sample by
	 * processFunctionForPlotting.
	 */
	private float[] mBufferForPlottingFlt = null;
	private float mLevelDB = 0.0F;
	/**
	 * Number of spectra added to the beat histories, capped at the extended history length. Beat
	 * checks wait until it reaches that length.
	 */
	private int mNumSpectraInHistory = 0;
	/**
	 * Ring histories of the summed spectrum for each spectrum position: brief covers about 0.01 s,
	 * extended about 2 s. The float or int pair is used depending on whether the spectrum is float
	 * or quantized.
	 */
	private float[] mTotalSpectraFValueHistoryExtended = null;
	private int[] mTotalSpectraQuantValueHistoryExtended = null;
	private float[] mTotalSpectraFValueHistoryBrief = null;
	private int[] mTotalSpectraQuantValueHistoryBrief = null;
	private int mTotalSpectraValueHistoryBriefNextPos = 0;
	private int mTotalSpectraValueHistoryExtendedNextPos = 0;
	/**
	 * Running means of the two histories, updated in constant time by replacing the overwritten
	 * value in the sum.
	 */
	private float mMeanTotalSpectraValueExtended = 0.0F;
	private float mMeanTotalSpectraValueBrief = 0.0F;
	/**
	 * Ratio of brief to extended mean that starts a beat; a beat ends below the reciprocal of its
	 * square root. Both setters clamp it to [1.01, 5.0].
	 */
	private float mBeatDetectionThreshold = 1.5F;
	/**
	 * Hysteresis state: true while waiting for a beat to start, false while waiting for it to end.
	 */
	private boolean mWaitingForNextBeatToStart = true;
	private Beat mBeatStatus = Beat.DEFAULT;
	/**
	 * Spectrum positions of the last beat start, the last beat end and the last threshold help
	 * toast; the help toasts compare against the first two and rate-limit themselves with the
	 * third.
	 */
	private int mTimeOfLastBeatStart = 0;
	private int mTimeOfLastBeatEnd = 0;
	private int mTimeOfLastBeatThresholdToast = 0;
	/**
	 * Ring of spectrum positions where beats started, including interpolated ones. -1 marks an
	 * empty slot, and every backward scan stops at the first -1 it meets.
	 */
	private int[] mBeatStartTransformIndices = null;
	private int mBeatStartTransformIndicesNextPos = 0;
	/**
	 * The last 20 estimates of how many beat intervals each new gap spans; their mean smooths the
	 * missed-beat correction in step 3a.
	 */
	private int[] mNumBeatsSincePrevBeatHistory = null;
	private final int maxBeatRate = 20;
	/**
	 * History lengths in seconds for the three beat-rate statistics, in the same index order as
	 * mBeatsPerSec, mBeatErrorSecsPerDay and mBeatHistoryFull.
	 */
	private final int[] mBeatsRateHistoryLenSecs = {60, 20, 5};
	private boolean[] mBeatHistoryFull = new boolean[3];
	private double[] mBeatsPerSec = new double[3];
	private double[] mBeatErrorSecsPerDay = new double[3];
	/**
	 * Seven debug lines, reset on each new beat and appended to by the steps that process it.
	 */
	private String[] mBeatsDebugStrs = {"", "", "", "", "", "", ""};
	/**
	 * One entry per view pixel, with the newest entry last. An entry made negative marks a beat.
	 */
	private double[] mIntegratedSpectraHistory = null;
	/**
	 * Spectrum positions summed into one history entry; always a power of two from 1 to 2^30.
	 */
	private int mIntegratedSpectraHistoryTimeScale = 1;
	private boolean mMarkBeatInIntegratedSpectra = false;
	private long mTimeOfLastRedrawMS = 0L;
	private long mTimeOfLastSpectraBrightnessToast = 0L;
	/**
	 * Fixed to JTRANSFORMS, so indexBaseOffset is 0 and each transform is done by
	 * mFFTf.realForward.
	 */
	private final FFT_Method mFFTMethod = FFT_Method.JTRANSFORMS;
	private DoubleFFT_1D mFFT = null;
	private FloatFFT_1D mFFTf = null;
	private FFT_B_dbl mFFT2 = null;
	private FFT_B_flt mFFT2f = null;
	private WindowFtn mWindowFtn = null;
	private float[] mSpectrumFlt = null;
	private int[] mSpectrumQuant = null;
	/**
	 * Lowest spectrum bin of each octave band, ascending; each band runs up to the next band's
	 * edge, and the last band runs to the top of the spectrum.
	 */
	private int[] mOctaveBandSpectralBinEdges = null;
	/**
	 * One {band index, center frequency} pair per whole-octave band.
	 */
	private List<float[]> mOctaveBandPrimaries = null;
	private float[] mOctaveBands = null;
	/**
	 * Width in bins of the band centered on the base frequency. generateOctaves divides amplitude
	 * and power sums by it, and it is passed to the spectra lookup tables.
	 */
	private int mBaseFrequencyNumBins = 0;
	/**
	 * Gain steps requested from the UI by changeGain and applied by processSpectra on the
	 * recording thread, which then resets it to zero.
	 */
	private int mPendingGainChange = 0;
	/**
	 * Flags for the six most recent spectra: whether enough bins rose above the weak threshold,
	 * and whether enough stayed below the strong one. They are read by showOccasionalHelpMessages.
	 */
	private boolean[] mNonWeakSpectraHistory = new boolean[6];
	private boolean[] mNonStrongSpectraHistory = new boolean[6];
	/**
	 * Last edit operation and its argument, replayed by performOperationRepeatLastOp; -1 means
	 * none has run yet.
	 */
	private int mLastOpIdx = -1;
	private String mLastOpDesc = "Repeat Last Operation";
	private int mOpSetGainOrMaxDBLastVal = 0;
	private double mOpAmplifyLastVal = 1.0;



	/**
	 * Only stores the owner; audio buffers are made later by toggleRecord or
	 * allocateSpectrogramForFileRead.
	 */
	public Recording(MainActivity owner){
		mOwner = owner;
	}




	public float getLevel(){
		return mLevelDB;
	}
	
	
	
	/**
	 * Returns the internal array itself, so callers see each later update; indices follow
	 * mBeatsRateHistoryLenSecs.
	 */
	public double[] getBeatRates(){
		return mBeatsPerSec;
	}
	
	public double[] getBeatRateErrors(){
		return mBeatErrorSecsPerDay;
	}

	public double[] getIntegratedSpectraHistory(){
		return mIntegratedSpectraHistory;
	}

	public String[] getBeatsDebugStrs(){
		return mBeatsDebugStrs;
	}

	public double getBeatDetectionThreshold(){
		return mBeatDetectionThreshold;
	}

	/**
	 * Extended mean times the threshold. Example: mean 100 with threshold 1.5 gives 150. The beat
	 * test in step 2 compares the same ratio but first subtracts each window's minimum.
	 */
	public double getUpperBeatDetectionValue(){
		return mMeanTotalSpectraValueExtended *mBeatDetectionThreshold;
	}

	/**
	 * Extended mean divided by the square root of the threshold. Example: mean 100 with threshold
	 * 1.5 gives about 81.6.
	 */
	public double getLowerBeatDetectionValue(){
		return mMeanTotalSpectraValueExtended *(1.0/Math.sqrt(mBeatDetectionThreshold));
	}

	public boolean[] getBeatHistoryFull(){
		return mBeatHistoryFull;
	}

	public int getLevelHistoryTimeScale(){
		return mIntegratedSpectraHistoryTimeScale;
	}

	public float[] getSpectrumf(){
		return mSpectrumFlt;
	}

	public int[] getSpectrumQuant(){
		return mSpectrumQuant;
	}
	
	public float[] getOctaveBands(){
		return mOctaveBands;
	}




	public int getTransformHalfFrames(){
		return mTransformHalfFrames;
	}

	public double getHalfTransformDurationSecs(){
		return mHalfTransformDurationSecs;
	}




	/**
	 * DC through Nyquist: half the transform frames plus one. Example: 1024 frames give 513 bins.
	 */
	public int getNumSpectrumBins(){
		return mTransformHalfFrames+1;
	}
	/**
	 * Uses the allocated band array when there is one. Otherwise it counts the band edges,
	 * generating them on first use.
	 */
	private int getNumOctaveBands(){
		int numOctaveBands;
		if(mOctaveBands!=null)numOctaveBands = mOctaveBands.length;
		else{
			if(mOctaveBandSpectralBinEdges==null)generateOctaveSpecs();
			numOctaveBands = mOctaveBandSpectralBinEdges.length;
		}
		return numOctaveBands;
	}
	public List<float[]> getOctaveBandPrimaries(){
		return mOctaveBandPrimaries;
	}
	/**
	 * Column height of the spectrogram: the band count for the three octave-band types, otherwise
	 * the full bin count.
	 */
	public int getNumSpectrogramBins(){
		return PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE||
			PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_POWER||
				PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB?
					getNumOctaveBands():getNumSpectrumBins();
	}


	//Smallest whole number of half transforms that holds at least minBufferBytes.
	public int getNumBufferBytes(int minBufferBytes){
		// Adds half transforms until the minimum is reached. Example: minimum 3528 with 1024-byte
		// half transforms gives 4096. mTransformHalfBytes must be positive or the loop never ends.
		int bufferBytes = 0;
		while(bufferBytes<minBufferBytes)bufferBytes += mTransformHalfBytes;
		return bufferBytes;
	}




	public double getRecordingDurationSecs(){return mRecordingDurationSecs;}




	public int getRecordingLength(){
		// Without a spectrogram, the count of samples between the ring positions. With one, the
		// trimmed column span times the half frames, since getNumSpectrumBins()-1 equals
		// mTransformHalfFrames. Example: trim [10, 50] with 512 half frames gives 20480.
		return mRecordingDesc.mSpectrogram==null?mRecordingEndPos-mRecordingStartPos:
			mRecordingDesc.mSpectrogram.getTrim()[1]*(getNumSpectrumBins()-1)-mRecordingDesc.mSpectrogram.getTrim()[0]*(getNumSpectrumBins()-1);
	}




	public double getFractionRecordingFilled(){
		// 1.0 once the ring has wrapped; before that, the written part as a share of the ring.
		return mLooped?1.0:(double)mRecordingEndPos/(double)mRecordingNumFrames;
	}




	public RecordingDesc getRecordingDesc(){
		return mRecordingDesc;
	}
	public Spectrogram getSpectrogram(){
		return mRecordingDesc.mSpectrogram;
	}
	public float[] getBufferForPlottingf(){
		return mBufferForPlottingFlt;
	}

	
	
	
	public String getLastOpDesc(){
		return mLastOpDesc;
	}
	
	
	
	
	public double getOpAmplifyLastVal(){
		return mOpAmplifyLastVal;
	}




	public void remakeBufferForPlotting(int waveformPlotWidth){
		// Double precision gets no plot buffer; single precision gets one float per plot pixel.
		if(PreferencesActivity.mDoublePrecisionFloats!=0)mBufferForPlottingFlt = null;
		else mBufferForPlottingFlt = new float[waveformPlotWidth];
	}




	private boolean init(Context context){
		// Fixes the read-buffer geometry, picks a per-buffer spectrum limit, allocates processing
		// buffers and creates the AudioRecord. It clears the recording arrays so
		// allocateRecordingAndSpectrogram makes fresh ones.
		mLogger.v(1, "init", " ");
		int channelConfiguration;
		int audioEncoding;
		// Mono for one channel, stereo otherwise; 8-bit PCM for one-byte samples, 16-bit
		// otherwise.
		if(PreferencesActivity.mNumChannels==1)channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		if(PreferencesActivity.mSampleBytes==1)audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
		else audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int minBufferBytes = AudioRecord.getMinBufferSize(PreferencesActivity.mSampleRate, channelConfiguration, audioEncoding);
		// getMinBufferSize returns a negative error code when the hardware rejects the rate,
		// channel and encoding combination, which leads to the toast and a false return.
		if(minBufferBytes>=0){
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(info);
			mLogger.v(0, "Memory Info 1", "availMem: "+info.availMem+"B, "+Math.round(info.availMem/1000.0F)+"KB, "+Math.round(info.availMem/1000000.0F)+"MB");
			mLogger.v(0, "Memory Info 1", "threshold/lowMemory: "+info.threshold+"  "+info.lowMemory);

			// Recomputed here because the preferences may have changed since the constructor ran.
			mTransformHalfFrames = PreferencesActivity.mTransformFrames/2;
			mTransformBytes = PreferencesActivity.mTransformFrames*PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes;
			mTransformHalfBytes = mTransformBytes/2;
			// Example: 44100 Hz, mono, 16-bit, 1024 frames and a 3528-byte minimum give 4096
			// bytes, 2048 frames, 4 half transforms and about 46 ms per read.
			mBufferBytes = getNumBufferBytes(minBufferBytes);
			mBufferFrames = mBufferBytes/(PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes);
			mBufferHalfTransforms = mBufferBytes/mTransformHalfBytes;
			mBufferTimeMS = (int)((float)mBufferFrames/(float)PreferencesActivity.mSampleRate*1000.0F);
			mActiveMaxSpectraCalcedPerBufferRecord = null;
			// An exact match on sample rate, sample size and transform size reuses the limit
			// learned in an earlier session.
			for(MaxSpectraCalcedPerBufferRecord rec: mMaxSpectraCalcedPerBufferCache){
				if(rec.equals(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames)){
					mActiveMaxSpectraCalcedPerBufferRecord = rec;
					mLogger.v(0, "init", "Found perfect max-spectra-calced-per-buffer from previous session.");
					break;
				}
			}
			// Failing that, a record with the same sample rate seeds a new one. Its limit is
			// capped at this buffer's half-transform count, because no buffer can yield more
			// spectra than that.
			if(mActiveMaxSpectraCalcedPerBufferRecord==null)
				for(MaxSpectraCalcedPerBufferRecord rec: mMaxSpectraCalcedPerBufferCache) if(rec.almostEquals(PreferencesActivity.mSampleRate)){
					mMaxSpectraCalcedPerBufferCache.add(mActiveMaxSpectraCalcedPerBufferRecord = new MaxSpectraCalcedPerBufferRecord(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames, Math.min(mBufferHalfTransforms, rec.mMaxSpectraCalcedPerBuffer)));
					mLogger.v(0, "init", "Found similar max-spectra-calced-per-buffer from previous session.");
					break;
				}
			if(mActiveMaxSpectraCalcedPerBufferRecord==null){
				mLogger.v(0, "init", "Did not find max-spectra-calced-per-buffer from previous session.");
				// Without any earlier data, the new record starts at the full count, computing
				// every half transform.
				mMaxSpectraCalcedPerBufferCache.add(mActiveMaxSpectraCalcedPerBufferRecord = new MaxSpectraCalcedPerBufferRecord(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames, mBufferHalfTransforms));
			}
			// With beats shown, every half transform is computed. processRecording does not call
			// processRealtimePerformance in that mode, so the limit stays at the full count.
			if(PreferencesActivity.mShowBeats!=0)mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer = mBufferHalfTransforms;
			mLogger.v(0, "Num Channels", PreferencesActivity.mNumChannels+" ");
			mLogger.v(0, "Sample Rate", PreferencesActivity.mSampleRate+" ");
			mLogger.v(0, "Sample Bits", PreferencesActivity.mSampleBytes*8+" ");
			mLogger.v(0, "Buffer Bytes", mBufferBytes+" ");
			mLogger.v(0, "Buffer Half Transforms", mBufferHalfTransforms+" ");
			mLogger.v(0, "Buffer Time ms", mBufferTimeMS+" ");
			// Processing buffers are allocated before the AudioRecord; on failure nothing is
			// opened.
			if(!setupBuffers())return false;
			mAudioRecord = new AudioRecord(PreferencesActivity.mSource, PreferencesActivity.mSampleRate, channelConfiguration, audioEncoding, mBufferBytes);
			// allocateRecordingAndSpectrogram only runs its body while mRecordingSrt is null, so
			// clearing it here forces a fresh ring sized for the new settings.
			mRecordingDesc.mRecordingByt = null;
			mRecordingDesc.mRecordingSrt = null;
			mRecordingDesc.mSpectrogram = null;
			mRecordingNumFrames = 0;
			mRecordingEndPos = 0;
			mRecordingStartPos = 0;
			Logger.indent(-1);
			return true;
		}
		else{
			mLogger.v(0, "AudioRecord.getMinBufferSize", "Error: "+minBufferBytes);
			mAudioRecord = null;
			Toast.makeText(context, context.getString(R.string.hardwareDoesNotSupportSettings)+" (Change preferences)", Toast.LENGTH_LONG).show();
			return false;
		}
	}




	/**
	 * Values of PreferencesActivity.mSpectrumType; the last three select octave-band spectra built
	 * from the bin spectrum.
	 */
	public static final int SPECTRUM_TYPE_AMPLITUDE = 0;
	public static final int SPECTRUM_TYPE_POWER = 1;
	public static final int SPECTRUM_TYPE_DB = 2;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE = 3;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_POWER = 4;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_DB = 5;
	/**
	 * Selects how generateSpectrum stores a spectrum: 0 as floats in mSpectrumFlt, 1 or 2 as
	 * 0..255 values in mSpectrumQuant found by lookup-table search.
	 * allocateRecordingAndSpectrogram assigns only 0 or 2.
	 */
	public int mSpectrumMethod = 0;
	/**
	 * Menu labels indexed by the mOpIdx constants. dB spectra label the gain entry as a maximum
	 * dB.
	 */
	public static final String[] mOperationNamesAmpPower = {"Repeat Last Operation", "Trim", "Set Gain...", "(De)Amplify..."};
	public static final String[] mOperationNamesdB = {"Repeat Last Operation", "Trim", "Set Max dB...", "(De)Amplify..."};
	public static final int mOpIdxRepeatLastOp = 0;
	public static final int mOpIdxTrim = 1;
	public static final int mOpIdxSetGainOrMaxDB = 2;
	public static final int mOpIdxAmplify = 3;





	/**
	 * Result of each spectrum's beat test: START or END on the spectrum that crosses a threshold,
	 * DEFAULT otherwise.
	 */
	public enum Beat{
		DEFAULT,
		START,
		END
	}
	/**
	 * Transform back ends. NUMERICAL_RECIPES arrays start at index 1, which is what
	 * indexBaseOffset accounts for.
	 */
	private enum FFT_Method{
		MEAP_SOFT,
		NUMERICAL_RECIPES,
		JTRANSFORMS
	}
	/**
	 * Caches the per-buffer spectrum limit for one sample rate, sample size and transform size.
	 */
	public static class MaxSpectraCalcedPerBufferRecord{
		public MaxSpectraCalcedPerBufferRecord(int sr, int sb, int ts, int mscpb){mSampleRate = sr; mSampleBytes = sb; mTransformSize = ts; mMaxSpectraCalcedPerBuffer = mscpb;}
		/**
		 * An overload matching the three settings, not Object.equals; almostEquals compares the
		 * sample rate alone.
		 */
		public boolean equals(int sampleRate, int sampleBytes, int transformSize){return sampleRate==mSampleRate&&sampleBytes==mSampleBytes&&transformSize==mTransformSize;}
		public boolean almostEquals(int sampleRate){return sampleRate==mSampleRate;}
		int mSampleRate = 0;
		int mSampleBytes = 0;
		int mTransformSize = 0;
		/**
		 * Changed in place by init and processRealtimePerformance, so every holder of this record
		 * sees the new limit.
		 */
		int mMaxSpectraCalcedPerBuffer = 0;
	};
	/**
	 * Bundles the recording samples, their format and the spectrogram built from them;
	 * allocateSpectrogramForFileRead replaces the whole descriptor.
	 */
	public static class RecordingDesc{
		public RecordingDesc(Spectrogram spectrogram, short numChannels, int sampleRate, short sampleBytes, byte[] recordingByt, short[] recordingSrt){
			mSpectrogram = spectrogram;
			mNumChannels = numChannels;
			mSampleRate = sampleRate;
			mSampleBytes = sampleBytes;
			mRecordingByt = recordingByt;
			mRecordingSrt = recordingSrt;
		}
		Spectrogram mSpectrogram = null;
		short mNumChannels;
		int mSampleRate;
		short mSampleBytes;
		byte[] mRecordingByt;
		short[] mRecordingSrt;
	};

	
	
	private boolean setupBuffers() {
		
		// Allocates the transform objects and buffers for the chosen precision, and nulls the
		// other precision's buffers so only one set stays in memory.
		boolean success = true;
		try {
			if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE ||
				PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER ||
				PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
				// Octave band edges must exist before getNumSpectrogramBins sizes mOctaveBands
				// below.
				generateOctaveSpecs();
			}
			
			// The double-precision path leaves every float buffer null, and processSpectra only
			// works when mDoublePrecisionFloats is zero.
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
				// One slot beyond the transform length, room for a transform that starts at index
				// 1 when indexBaseOffset is 1.
				mProcessingAudioBufferFlt = new float[PreferencesActivity.mTransformFrames + 1];
				mFFTf = new FloatFFT_1D(PreferencesActivity.mTransformFrames);
				mFFT2f = new FFT_B_flt(PreferencesActivity.mTransformFrames);
				mWindowFtn = new WindowFtn(PreferencesActivity.mWindowType, PreferencesActivity.mTransformFrames, false);
				mSpectrumFlt = new float[getNumSpectrumBins()];
				mSpectrumQuant = new int[getNumSpectrumBins()];
				mOctaveBands = null;
				mOctaveBands = (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE ||
								PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER ||
								PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) ?
											new float[getNumSpectrogramBins()] : null;
				
				mFFT = null;
				mFFT2 = null;
			}
			
			// Read and overlap buffers exist only for the configured sample size: bytes for 8-bit,
			// shorts for 16-bit. The 16-bit read buffer holds mBufferFrames shorts, the count
			// processRecording reads per call.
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
			mSpectrumFlt = null;
			mSpectrumQuant = null;
			mOctaveBands = null;
			mReceivedAudioBufferByt = null;
			mOverlapHalfFrameByt = null;
			mReceivedAudioBufferSrt = null;
			mOverlapHalfFrameSrt = null;
			// On failure every buffer is nulled, including those allocated before the error.
			success = false;
			//Null out whatever memory was allocated; callers check the return value.
		}
		return success;
	}
	
	/**
	 * Allocates the beat counter's and the integrated spectra's histories for
	 * mRecordingNumFrames frames at mHalfTransformDurationSecs per half transform.
	 */
	private void allocateBeatAndIntegratedSpectraHistories() {
		// Histories are dropped first, so with beats hidden they stay null and only the integrated
		// history is made.
		mTotalSpectraFValueHistoryBrief = null;
		mTotalSpectraFValueHistoryExtended = null;
		mTotalSpectraQuantValueHistoryBrief = null;
		mTotalSpectraQuantValueHistoryExtended = null;
		if (PreferencesActivity.mShowBeats != 0) {
			final float kBriefHistorySpanSecs = 0.01f;
			// Histories are measured in spectrum positions, at least one and at most the recording
			// frame count. Example: 512 half frames at 44100 Hz give about 11.6 ms per position,
			// so 0.01 s gives 1 entry and 2 s gives 172. A zero length would make the modulo in
			// step 1 divide by zero.
			final int kHalfTransformHistoryLenBrief = (int)Math.max(Math.round(kBriefHistorySpanSecs / mHalfTransformDurationSecs), 1L);
			final int  totalSpectraValueHistoryBriefLen = Math.min(mRecordingNumFrames, kHalfTransformHistoryLenBrief);
			mTotalSpectraFValueHistoryBrief = new float[totalSpectraValueHistoryBriefLen];
			mTotalSpectraQuantValueHistoryBrief = new int[totalSpectraValueHistoryBriefLen];
			final float kExtendedHistorySpanSecs = 2.0f;
			final int kHalfTransformHistoryLenExtended = (int)Math.max(Math.round(kExtendedHistorySpanSecs / mHalfTransformDurationSecs), 1L);
			final int totalSpectraValueHistoryExtendedLen = Math.min(mRecordingNumFrames, kHalfTransformHistoryLenExtended);
			mTotalSpectraFValueHistoryExtended = new float[totalSpectraValueHistoryExtendedLen];
			mTotalSpectraQuantValueHistoryExtended = new int[totalSpectraValueHistoryExtendedLen];
			
			// Room for 60 s at up to 20 beats per second: 1200 slots, all marked -1 so the
			// backward scans stop at once.
			final int kMaxNumBeatsInExtendedHistory = mBeatsRateHistoryLenSecs[0]*maxBeatRate;
			mBeatStartTransformIndices = new int[kMaxNumBeatsInExtendedHistory];
			for (int i=0; i<mBeatStartTransformIndices.length; ++i) {
				mBeatStartTransformIndices[i] = -1;
			}
			mNumBeatsSincePrevBeatHistory = new int[20];
		}
		// One entry per view pixel, so mMainView must be set before this runs.
		mIntegratedSpectraHistory = new double[mMainView.getWidth()];
	}
	
	private void allocateRecordingAndSpectrogram(Context context) {
		// Runs only when no recording array exists; init clears it, so a change of settings leads
		// to a fresh allocation.
		if (mRecordingDesc.mRecordingSrt == null) {
			mLogger.v(1, "allocateRecordingAndSpectrogram", " ");
			// Example: 44100 Hz with 512 half frames gives about 86.1 half transforms per second;
			// a 480-pixel view then spans about 5.6 s, so if the 10 s first try runs out of memory,
			// the halved 5 s falls below the minimum and allocation gives up.
			double halfTransformsPerSec = (double)PreferencesActivity.mSampleRate / mTransformHalfFrames;
			// Spectra are spaced one half transform apart, so this is the duration of one spectrum
			// position.
			mHalfTransformDurationSecs = 1.0 / halfTransformsPerSec;
			double viewWidthDurationSec = mMainView.getWidth() / halfTransformsPerSec;
			int samplesPerSecond = PreferencesActivity.mSampleRate;
			// Read buffers arriving per second, used to turn seconds into a whole number of reads.
			int samplesPerRecordingBuffer = mBufferFrames / PreferencesActivity.mNumChannels;
			double audioRecordBuffersPerSec = (double)samplesPerSecond / samplesPerRecordingBuffer;
			final double kDurationPad = 1.0;
			Math.max(viewWidthDurationSec + kDurationPad, 1.0);
			//At least a screenful of data, clamped to [1, 10] seconds
			final double kMinRecordingDurationSecs = Math.max(Math.min(viewWidthDurationSec, 10.0), 1.0);
			// The search starts at the maximum length; the minimum never exceeds 10, so the check
			// below never raises it.
			final double kMaxRecordingDurationSecs = 10;
			
			mRecordingDurationSecs = kMaxRecordingDurationSecs;
			if (mRecordingDurationSecs < kMinRecordingDurationSecs) {
				mRecordingDurationSecs = kMinRecordingDurationSecs;
			}
			// The smallest acceptable ring, in frames, compared with each try in the loop.
			final int minRecordingNumAudioRecordBuffers = (int)(audioRecordBuffersPerSec * kMinRecordingDurationSecs);
			final int minRecordingNumFrames = mBufferFrames * minRecordingNumAudioRecordBuffers;
			
			mRecordingEndPos = 0;
			mRecordingStartPos = 0;
			//Try the longest recording first, halving its duration after each allocation failure
			while (true) {
				// Each try drops the previous try's arrays first, so a failed try does not hold
				// memory while the next one allocates.
				mRecordingDesc.mRecordingByt = null;
				mRecordingDesc.mRecordingSrt = null;
				mRecordingDesc.mSpectrogram = null;
				final int recordingNumAudioRecordBuffers = (int)(mRecordingDurationSecs * audioRecordBuffersPerSec);
				// The ring is a whole number of read buffers. processRecording copies one buffer
				// per read and wraps only when the end index equals the ring length exactly, so
				// this keeps copies inside the array. Example: 10 s at 21.53 reads per second
				// gives 215 reads of 2048 frames, 440320 frames.
				mRecordingNumFrames = mBufferFrames * recordingNumAudioRecordBuffers;
				// Below the minimum the loop gives up and leaves mRecordingSrt null, which
				// toggleRecord reports as not enough memory.
				if (mRecordingNumFrames * PreferencesActivity.mNumChannels < PreferencesActivity.mNumChannels * minRecordingNumFrames) {
					break;
				}
				
				// Column count. Example: 440320 frames of mono audio with 512 half frames give 860
				// columns.
				mRecordingBufferNumHalfTransforms = mRecordingNumFrames / (mTransformHalfFrames*PreferencesActivity.mNumChannels);
				mLogger.v(0, "Allocating recording buffer", mRecordingDurationSecs + "s, " + mRecordingNumFrames + " frames");
				try {
					ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					mLogger.v(0, "Memory Info A", "availMem: " + mi.availMem + "B, " + Math.round(mi.availMem / 1000.0f) + "KB, " + Math.round(mi.availMem / 1000000.0f) + "MB");
					mLogger.v(0, "Memory Info A", "threshold/lowMemory: " + mi.threshold + "  " + mi.lowMemory);
					mRecordingDesc.mRecordingSrt = new short[mRecordingNumFrames*PreferencesActivity.mNumChannels];
					if (PreferencesActivity.mShowSpectrogram != 0) {
						// Column height and image height are the same bin count. A view wider than
						// the recording gets a separate screen-filling spectrogram.
						mRecordingDesc.mSpectrogram = new Spectrogram(mOwner, this, getNumSpectrogramBins(), mRecordingBufferNumHalfTransforms, getNumSpectrogramBins());
						
						final int extraWidth = mMainView.getWidth() - mRecordingBufferNumHalfTransforms;
						if (extraWidth > 0) {
							mRecordingDesc.mSpectrogram.createScreenFillSpectrogramBC(mMainView.getWidth());
						}
					}
					else {
						mRecordingDesc.mSpectrogram = null;
					}
					Spectrogram.generateUnscaledDBSpectraLookupTable();
					// dB types and octave-band amplitude build the lookup table from the maximum
					// dB; the other types build it from the inverse gain.
					if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE ||
						PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_DB ||
						PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
						Spectrogram.generateSpectraLookupTable(PreferencesActivity.mMaxDB, mBaseFrequencyNumBins);
					}
					else {
						Spectrogram.generateSpectraLookupTable(PreferencesActivity.mInvGain, mBaseFrequencyNumBins);
					}
					
					// Beat and integrated histories are allocated inside the try, so running out
					// of memory there also retries with a shorter recording.
					allocateBeatAndIntegratedSpectraHistories();
					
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
					// Halving continues until the duration falls below the minimum. Example: 10 s,
					// 5 s, 2.5 s against a 1 s minimum.
					mRecordingDurationSecs *= 0.5;
					if (mRecordingDurationSecs < kMinRecordingDurationSecs) {
						break;
					}
				}
			}
			// Amplitude and dB spectra are stored quantized (method 2); power and the octave-band
			// types are stored as floats (method 0), which generateOctaves sums bin by bin.
			if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_AMPLITUDE) {
				mSpectrumMethod = 2;
			}
			else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_POWER) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_DB) {
				mSpectrumMethod = 2;
			}
			else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER) {
				mSpectrumMethod = 0;
			}
			else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
				mSpectrumMethod = 0;
			}
			if (mRecordingDesc.mRecordingSrt == null) {
				mLogger.v(1, "allocateRecordingAndSpectrogram", "MEMORY ALLOCATION FAILED");
				return;
			}
			
			// Test tones are rebuilt for each new recording, since their period depends on the
			// sample rate.
			mArtificialSignals = null;
			mArtificialSignalIndices = null;
			Logger.indent(-1);
		}
	}
	
	private short[] generateTone(float frequencyHz, float amplitudeShort, int type) {
		// One period, rounded to whole samples, so the real pitch differs slightly. Example: 1000
		// Hz at 44100 Hz gives 44 samples, about 1002.3 Hz.
		final int numSamplesPerPeriod = Math.round(PreferencesActivity.mSampleRate / frequencyHz);
		final short[] artificialSignal = new short[numSamplesPerPeriod];
		for (int i=0; i<numSamplesPerPeriod; ++i) {
			artificialSignal[i] = (short)Math.round(Math.sin((float)i/(float)numSamplesPerPeriod*6.2831855f)*amplitudeShort);
		}
		//Type 1 turns the sine into a square wave
		if (type == 1) {
			for (int i=0; i<numSamplesPerPeriod; ++i) {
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
		// Only updates the spectrogram when both the descriptor and its spectrogram exist.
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
	
	public void changeGain(int invGain) {
		// Gain steps are only accumulated here; processSpectra applies the total on the recording
		// thread.
		mLogger.v(1, "Rec:changeGain", mPendingGainChange + " + " + invGain + " = " + (mPendingGainChange+invGain));
		mPendingGainChange += invGain;
		Logger.indent(-1);
	}
	
	public void changeBeatDetectionThreshold(int thresholdInc) {
		float beatDetectionThresholdIncrement = 0.0f;
		
		//Smaller steps near the low end, larger steps above it
		if (thresholdInc > 0) {
			// The downward bands start one step higher than the upward ones, so a step down can
			// undo a step up. Example: 1.2 goes up by 0.1 to 1.3, and 1.3 goes down by 0.1 to 1.2.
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
		// Rounding comes before the clamp. Example: 1.01 stepping down by 0.01 gives 1.00, which
		// the clamp raises back to 1.01.
		if (mBeatDetectionThreshold < 1.01f) {
			mBeatDetectionThreshold = 1.01f;
		}
		else if (mBeatDetectionThreshold > 5.0f) {
			mBeatDetectionThreshold = 5.0f;
		}
		Logger.indent(-1);
	}
	
	public void setBeatDetectionThreshold(float beatDetectionThreshold) {
		// Takes the value as given, only clamped to [1.01, 5.0], without the two-digit rounding
		// applied by changeBeatDetectionThreshold.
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
			// Doubling stops at 2^30, because one more left shift would overflow into a negative
			// int.
			if (mIntegratedSpectraHistoryTimeScale < (1 << 30)) {
				mIntegratedSpectraHistoryTimeScale <<= 1;
			}
		}
		else {
			// Halving stops at 1, so each history entry covers at least one spectrum position.
			if (mIntegratedSpectraHistoryTimeScale > 1) {
				mIntegratedSpectraHistoryTimeScale >>= 1;
			}
		}
	}
	
	public void eraseBufferForPlotting() {
		if (mBufferForPlottingFlt != null) {
			// Does nothing in double-precision mode, where no plot buffer exists.
			Arrays.fill(mBufferForPlottingFlt, 0.0f);
		}
	}
	
	public boolean getCurrentlyRecording() {
		// True only when the recorder exists, initialized successfully, and is in the recording
		// state.
		return mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}
	
	public void performOperation(int opIdx) {
		// The lock taken here is released by the generateRemainingSpectra(true) call at the end.
		// Until then, the generateRemainingSpectra(false) calls inside the operations return early
		// without restarting the thread. The two dialog cases only open a dialog and return.
		killFTThread(true);	//true == stay dead, don't restart until the ops sequence is done
		switch (opIdx) {
			case mOpIdxRepeatLastOp: {
				performOperationRepeatLastOp();
				break;
			}
			case mOpIdxTrim: {
				performOperationTrim();
				break;
			}
			case mOpIdxSetGainOrMaxDB: {
				mOwner.showDialogOnMainThread(MainActivity.DLOG_OPERATIONS_SET_GAIN_ID);
				break;
			}
			case mOpIdxAmplify: {
				mOwner.showDialogOnMainThread(MainActivity.DLOG_OPERATIONS_AMPLIFY_ID);
				break;
			}
		}
		generateRemainingSpectra(true);
	}
	
	private void performOperationRepeatLastOp() {
		// The starting -1, meaning no operation yet, repeats nothing.
		switch (mLastOpIdx) {
			// Replays the stored argument: the same inverse gain or maximum dB, or the same
			// amplification.
			case mOpIdxTrim: {
				performOperationTrim();
				break;
			}
			case mOpIdxSetGainOrMaxDB: {
				performOperationSetGainOrMaxDB(mOpSetGainOrMaxDBLastVal);
				break;
			}
			case mOpIdxAmplify: {
				performOperationAmplify(mOpAmplifyLastVal);
				break;
			}
		}
	}
	
	private void performOperationTrim() {
		// Needs an existing spectrogram; afterwards the playback selection is rewound and the view
		// redrawn for the new panel count.
		mRecordingDesc.mSpectrogram.trim();
		mPlayBack.rewindSelection(true);
		mMainView.setNumPanelsToDraw();
		mMainView.invalidateCarefully();
		mLastOpIdx = mOpIdxTrim;
		mLastOpDesc = "Repeat Trim";
	}
	
	public void performOperationSetGainOrMaxDB(int invGainOrMaxDB) {
		// The new gain or maximum dB applies to the selected columns.
		// generateRemainingSpectra(false) restarts the recomputation unless an operation lock is
		// held.
		int selection[] = mRecordingDesc.mSpectrogram.getSelection();
		mRecordingDesc.mSpectrogram.changeGainWhilePaused(selection, invGainOrMaxDB);
		generateRemainingSpectra(false);
		int gainLevel = Spectrogram.invGainToGainLevel(invGainOrMaxDB);
		
		//Remember
		mOpSetGainOrMaxDBLastVal = invGainOrMaxDB;
		mLastOpIdx = mOpIdxSetGainOrMaxDB;
		// Amplitude and power spectra show the value as a gain level; the other types show it as a
		// maximum dB.
		if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_AMPLITUDE || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_POWER) {
			mLastOpDesc = "Repeat Set Gain " + gainLevel;
		}
		else {
			mLastOpDesc = "Repeat Set Max dB " + invGainOrMaxDB;
		}
	}
	
	public void performOperationAmplify(double amp) {
		// A negative factor becomes 0, which silences the selection.
		if (amp < 0) {
			amp = 0;
		}
		int selection[] = mRecordingDesc.mSpectrogram.getSelection();
		// The selection is in columns, and columns are one half frame apart. Example: columns 10
		// to 12 with 512 half frames scale samples 5120 to 6143.
		final int irs0 = selection[0] * mTransformHalfFrames;
		final int irs1 = selection[1] * mTransformHalfFrames;
		for (int irs=irs0; irs<irs1; ++irs) {
			// The product is clamped to the short range before narrowing. Example: 20000 times 2.0
			// gives 32767.
			mRecordingDesc.mRecordingSrt[irs] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mRecordingDesc.mRecordingSrt[irs] * amp));
		}
		// Changed samples invalidate their columns, which the spectrum thread recomputes.
		for (int hft=selection[0]; hft<selection[1]; ++hft) {
			mRecordingDesc.mSpectrogram.markDirtySpectrum(hft);
		}
		generateRemainingSpectra(false);
		
		//Remember
		mOpAmplifyLastVal = amp;
		mLastOpIdx = mOpIdxAmplify;
		// Whole factors print as integer percentages, e.g. 2.0 as "200%"; others print as doubles,
		// e.g. 1.5 as "150.0%".
		if ((int)(amp) == amp) {
			mLastOpDesc = "Repeat Amplify " + ((int)amp)*100 + "%";
		}
		else {
			mLastOpDesc = "Repeat Amplify " + 100*amp + "%";
		}
	}

	public void cleanStop() {
		mLogger.v(1, "cleanStop", " ");
		// Stops a running recording the way the user would, by clicking the active toggle button
		// on the UI thread, then waits up to 5 s in 20 ms steps for the processing thread to
		// finish.
		if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			Runnable stopRecording = new Runnable() {
				public void run() {
					ImageButton toggleRecord = ((ImageButton)mOwner.findViewById(mOwner.getState() == MainActivity.State.RECORDING_FOREVER ? R.id.toggleRecordForever : R.id.toggleRecordToEnd));
					toggleRecord.performClick();
				}
			};
			mOwner.runOnUiThread(stopRecording);
    		long startTime = System.currentTimeMillis();
    		while (!mRecordingFinishedAndSettled && System.currentTimeMillis()-startTime<5000) {
        		try {
        			mLogger.v(0, "cleanStop", "Sleeping...");
					Thread.sleep(20);
				} catch (Exception e) {}
    		}
    		// After 5 s it returns anyway and only logs that the recording had not settled.
    		if (!mRecordingFinishedAndSettled) {
    			mLogger.v(0, "cleanStop", "Finishing without waiting for recording to settle!!!");
    		}
		}
		Logger.indent(-1);
	}

	public boolean toggleRecord(boolean startRecording) {
		mLogger.v(1, "toggleRecord", startRecording+",  Gain: "+PreferencesActivity.mInvGain+"  "+Spectrogram.invGainToGainLevel(PreferencesActivity.mInvGain));
        if (startRecording) {
        	// Refuses to record when every view is hidden.
        	if (PreferencesActivity.mShowBeats==0 && PreferencesActivity.mShowIntegratedSpectra==0 && PreferencesActivity.mShowWaveform==0 && PreferencesActivity.mShowMeter==0 && PreferencesActivity.mShowSpectrum==0 && PreferencesActivity.mShowSpectrogram==0) {
        		mOwner.showToast(mOwner.getString(R.string.noVisualsErr), true);
    			Logger.indent(-1);
        		return false;
        	}
            try {
            	// Clears the operation locks and stops any spectrum thread before the buffers it
            	// reads are replaced.
            	mNumFTThreadLocks = 0;
            	killFTThread(false);
            	
        		// Any failure inside the try, including init, is caught below; the owner is then
        		// told playback completed and false is returned.
        		if (!init(mOwner))
        			throw new Exception("Recording.toggleRecord init() failed.");
        		
        		if (mAudioRecord==null || mAudioRecord.getState()!=AudioRecord.STATE_INITIALIZED) {
            		mOwner.showToast(mOwner.getString(R.string.hardwareDoesNotSupportSettings)+" (change preferences)", true);
            		mOwner.notifyPlaybackCompleted();
        			Logger.indent(-1);
                	return false;
        		}
        		
        		// Allocation failure does not throw here; it leaves mRecordingSrt or the
        		// spectrogram null, which the checks below detect.
        		allocateRecordingAndSpectrogram(mOwner);

        		double halfTransformsPerSec = (double)PreferencesActivity.mSampleRate/(double)mTransformHalfFrames;
        		mMainView.setHalfTransformsPerSec(halfTransformsPerSec);
        		mMainView.setNextDrawMode(MainView.NextDrawMode.RECORDING);
            	// Brightness history starts all true, so no weak or strong spectra toast fires
            	// before real spectra have replaced it.
            	for (int x=0; x<mNonWeakSpectraHistory.length; ++x)
            		mNonStrongSpectraHistory[x] = mNonWeakSpectraHistory[x] = true;

            	// With the spectrogram shown both the recording and the spectrogram are required;
            	// otherwise only the recording is.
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

            	// Per-recording state reset: ring positions, beat histories and their means, beat
            	// timing and the beat-rate results.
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
            	// Beat times are spectrum positions, which start at 0 for a new recording.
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
                // The recorder starts before the processing thread, whose loop runs only while the
                // recorder is in the recording state.
                mAudioRecord.startRecording();
				mLogger.v(0, "Start", " ");
				
        		// Warns when the view is shorter than the bin count; octave-band types are
        		// excluded from this check.
        		int nBins = getNumSpectrumBins();
        		int maxSpectrogramHeight = MainView.determineMaxSpectrogramHeight(mMainView.getHeight(), nBins);
				if (PreferencesActivity.mShowSpectrogram!=0 && PreferencesActivity.mSpectrumType!=SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE && PreferencesActivity.mSpectrumType!=SPECTRUM_TYPE_OCTAVE_BANDS_POWER && PreferencesActivity.mSpectrumType!=SPECTRUM_TYPE_OCTAVE_BANDS_DB && maxSpectrogramHeight<nBins)
					mOwner.showToast(mOwner.getString(R.string.transformSizeExceedsViewSizeToast), true);

				// Spectrograms of at most 129 rows, which includes 256-frame transforms, show the
				// dB view tip.
				if (mRecordingDesc.mSpectrogram!=null  &&  mRecordingDesc.mSpectrogram.getHeight()<=129)
				{
					mOwner.getTipsManager().showTip(TipsManager.TIP_DB_VIEW, false);
				}
				
				if (PreferencesActivity.mShowBeats!=0) {
					// Shows the beat-counter tip while any of these views or settings is active.
					boolean notSetUpForBeatCounter = (PreferencesActivity.mShowMeter!=0 || PreferencesActivity.mShowWaveform!=0) || (PreferencesActivity.mShowSpectrum!=0 || PreferencesActivity.mMinSpectrogramHeight!=-1) || PreferencesActivity.mMaxFrameRate!=30;
        			if (PreferencesActivity.mShowBeats!=0 && notSetUpForBeatCounter) {
						mOwner.getTipsManager().showTip(TipsManager.TIP_BEAT_COUNTER_VIEW, false);
					}
				}
				
				// The flag is cleared before the processing thread starts and set when
				// processRecording() returns. cleanStop() waits on it.
				mRecordingFinishedAndSettled = false;
                // Audio is processed on a separate thread, so toggleRecord returns at once.
                new Thread(new Runnable() {
                	public void run() {
        				processRecording();
        				mRecordingFinishedAndSettled = true;
        			}
                }).start();
            } catch (IllegalArgumentException e) {
            	// An "Invalid audio source" message goes to notifyInvalidAudioSource; any other
            	// argument error is logged and ends like other failures.
            	String em = e.getMessage();
            	if (em!=null  &&  em.equals("Invalid audio source")) {
            		mOwner.notifyInvalidAudioSource();
            	}
            	else {
            		mLogger.v(0, "Exception", e.getMessage());
            		mLogger.exe(e);
            		mOwner.notifyPlaybackCompleted();
            	}
    			Logger.indent(-1);
            	return false;
            } catch (Exception e) {
        		mLogger.v(0, "Exception", e.getMessage());
        		mLogger.exe(e);
        		mOwner.notifyPlaybackCompleted();
    			Logger.indent(-1);
            	return false;
            }
        } else {	
    		try {
                // Stopping only stops the recorder; processRecording then leaves its loop and
                // calls stopRecording on its own thread.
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
	private void debugGenerateArtificialTone(short[] receivedAudioBufferSrt, int readChunkSize) {
		// Clears the chunk, then adds each tone from its own looping position, clamping the sum to
		// the short range so loud mixes do not wrap.
		for (int s=0; s<readChunkSize; ++s)
			receivedAudioBufferSrt[s] = 0;
		for (int t=0; t<mArtificialSignals.length; ++t) {
			for (int s=0; s<readChunkSize; ++s) {
				long sampleSum = 0;
				sampleSum += mArtificialSignals[t][mArtificialSignalIndices[t]];
				mArtificialSignalIndices[t]++;
				mArtificialSignalIndices[t] %= mArtificialSignals[t].length;
				long mixedSample = (long)receivedAudioBufferSrt[s] + sampleSum;
				if (mixedSample>32767)
					mixedSample = 32767;
				else if (mixedSample<-32768)
					mixedSample = -32768;
				receivedAudioBufferSrt[s] = (short)mixedSample;
			}
		}
		return;
	}
	private void debugGenerateArtificialClick(short[] receivedAudioBufferSrt, int readChunkSize) {
		for (int s=0; s<readChunkSize; ++s)
			receivedAudioBufferSrt[s] = 0;
		// Places at most one click per chunk. Random.nextInt() % 64 lies in -63..63, so the jitter
		// is -95..31 samples, and the click is clamped into the chunk.
		int firstSampleOfThisChunk = mFirstSampleOfNextChunk;
		mFirstSampleOfNextChunk += readChunkSize;
		if (mSampleOfNextClick<mFirstSampleOfNextChunk) {
			int samplePosOfClick = (int)Math.round(mSampleOfNextClick-(double)firstSampleOfThisChunk);
			int randRange = 64;
			samplePosOfClick = samplePosOfClick + (new Random().nextInt()%randRange - randRange/2);
			if (samplePosOfClick < 0)
				samplePosOfClick = 0;
			else if (samplePosOfClick >= readChunkSize)
				samplePosOfClick = readChunkSize-1;
			receivedAudioBufferSrt[samplePosOfClick] = 32767;
			mSampleOfNextClick += mSamplesBetweenClicks;
		}
	}
	
	// Scales the number of spectra calculated per buffer by how far processing lags behind real time
	private void processRealtimePerformance(int numReadsSinceCheck, long timeReadReturnedMS, long timeOfLastSpeedCheckMS) {
		// Elapsed real time since the last check, compared below with the audio time of the reads
		// made in that span.
		long timeSinceLastBufferMS = timeReadReturnedMS - timeOfLastSpeedCheckMS;
		// Ratio of the time since the last speed check to the audio time that should have arrived.
		// For example, 300 ms elapsed with mBufferTimeMS 100 and two reads gives 1.5, which falls
		// in the >1.25 band, so 20 becomes 16.
		double bufferTimeErr = (double)timeSinceLastBufferMS / (double)(mBufferTimeMS*numReadsSinceCheck);
		// A result above 1 means processing lags behind real time, so the limit shrinks; below
		// 0.95 it grows. Both the factor and the bar colour come from the bands below.
		int maxSpectraCalcedPerBuffer = mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer;
		int maxSpectraCalcedPerBufferOri = maxSpectraCalcedPerBuffer;

		double r = 0;
		double g = 0;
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
		// Truncation can leave a small limit unchanged, so it is nudged by one instead. Example: 4
		// times 1.05 is 4.2, which truncates back to 4, so it becomes 5.
		if (maxSpectraCalcedPerBuffer==maxSpectraCalcedPerBufferOri)
		{
			if (bufferTimeErr>1.05)
				--maxSpectraCalcedPerBuffer;
			else
				++maxSpectraCalcedPerBuffer;
		}
		// The limit stays between 2 and the number of half transforms one buffer holds.
		if (maxSpectraCalcedPerBuffer<2)
			maxSpectraCalcedPerBuffer = 2;
		if (maxSpectraCalcedPerBuffer>mBufferHalfTransforms)
			maxSpectraCalcedPerBuffer = mBufferHalfTransforms;
		mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer = maxSpectraCalcedPerBuffer;
		
		// The displayed mean covers the ten values before this one; the new value enters the
		// history afterwards.
		float meanMaxSpectraCalcedPerBuffer = 0;
		for (int h=0; h<10; ++h)
			meanMaxSpectraCalcedPerBuffer += (float)mMaxSpectraCalcedPerBufferHistory[h];
		meanMaxSpectraCalcedPerBuffer /= 10.0;
		for (int h=0; h<10-1; ++h)
			mMaxSpectraCalcedPerBufferHistory[h] = mMaxSpectraCalcedPerBufferHistory[h+1];
		mMaxSpectraCalcedPerBufferHistory[10-1] = maxSpectraCalcedPerBuffer;
		
		if (mMainView.getShowSlowMsg())
		{
			// The colour is red while lagging, orange to yellow when slightly slow, and green
			// otherwise.
			int color = Color.argb(255, (int)Math.round(255.0*r), (int)Math.round(255.0*g), 0);
			mMainView.setTooSlowMsg(Profile.genDecimalFormat(2).format(bufferTimeErr)+"x, "+Math.round(meanMaxSpectraCalcedPerBuffer)+"/"+mBufferHalfTransforms, color);
		}
	}

    private void processRecording() {
    	mLogger.v(1, "processRecording", "Gain: " + PreferencesActivity.mInvGain + "  " + Spectrogram.invGainToGainLevel(PreferencesActivity.mInvGain));

		// The format is copied from the preferences so playback and file code read it from the
		// descriptor.
		mRecordingDesc.mNumChannels = (short)PreferencesActivity.mNumChannels;
		mRecordingDesc.mSampleRate = PreferencesActivity.mSampleRate;
		mRecordingDesc.mSampleBytes = (short)PreferencesActivity.mSampleBytes;

		mMainView.setupAxisMarkings();

    	int count = 0;
    	int maxCount = 1;
        // Small transforms mean short buffers, so the speed check spans several reads: 8 reads for
        // 64 frames, 4 for 128, 2 for 256, 1 otherwise.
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

		// The screen is locked here and unlocked in stopRecording.
		mOwner.lockScreen();

        //Clear the overlap half frame before the first transform
		mOverlapHalfFrameDirty = false;
		// The overlap starts as silence, so the first transform has zeros in its first half.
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
		// Loops until the recorder is stopped, through toggleRecord(false) or the button click
		// posted below.
		while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			// After the stop click is posted for record-to-end, the loop only waits for the
			// recorder to leave the recording state.
			if (stoppedAtEnd) {
				mLogger.v(0, "processRecording", "spinning while button stops recording");
				try {Thread.sleep(50);} catch (Exception e) {}
				continue;
			}
			int readChunkSize = mBufferFrames;
			if (PreferencesActivity.mSampleBytes == 2)
	    		mAudioRecord.read(mReceivedAudioBufferSrt, 0, readChunkSize);

			timeReadReturnedMS = System.currentTimeMillis();

			// The speed check runs every maxCount reads, and only while beats are hidden. With
			// beats shown, every spectrum is computed and the slow message is cleared.
			if (++count == maxCount && PreferencesActivity.mShowBeats == 0) {
				processRealtimePerformance(maxCount, timeReadReturnedMS, timeOfLastSpeedCheckMS);
				timeOfLastSpeedCheckMS = timeReadReturnedMS;
				count = 0;
			}
			else if (PreferencesActivity.mShowBeats != 0 && mMainView.getShowSlowMsg())
				mMainView.setTooSlowMsg("", Color.BLACK);

			if (mRecordingDesc.mRecordingSrt != null) {
		    	// Appends the read to the ring. Because the ring length is a whole number of
		    	// reads, the copy fits before the end and the write index lands on the end
		    	// exactly.
		    	System.arraycopy(mReceivedAudioBufferSrt, 0, mRecordingDesc.mRecordingSrt, mRecordingEndPos, readChunkSize);

				mRecordingEndPos += readChunkSize;
				if (mRecordingEndPos == mRecordingNumFrames) {
					mLogger.v(0, "record loop", "**  **  **  **  **  **  **  **  **  **");
					mLooped = true;
					mRecordingEndPos = 0;
					bufferFull = true;
				}
				if (bufferFull) {
					mRecordingStartPos = mRecordingEndPos; //once the buffer is full, start and end positions move in tandem until stopped
					if (mMainView.getShowRecordingTimeMsg()) {
						String recordingDurationIntStr = String.valueOf((int)mRecordingDurationSecs);
						// One decimal by truncation. Example: 9.87 s prints as "9.8".
						String recordingDurationStr = recordingDurationIntStr + "." + (int)(mRecordingDurationSecs*10)%10;
						mMainView.setRecordingTimeMsg("" + recordingDurationStr + "s/" + recordingDurationStr + "s", Color.RED);
					}
				}
				else if (mMainView.getShowRecordingTimeMsg()) { //buffer not yet full
					// Elapsed time from the written sample count, divided by samples per second
					// across all channels.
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

    	    mMainView.keepRecordingRedrawTimerAlive();

			// In record-to-end mode the first full ring posts a click on the stop button; the loop
			// then spins until the recorder stops.
			if (bufferFull && mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
				mOwner.runOnUiThread(new Runnable() {public void run() {
					ImageButton toggle = (ImageButton)mOwner.findViewById(R.id.toggleRecordToEnd);
					toggle.performClick();
				}});
				stoppedAtEnd = true;
				recordingElapsedTimeB = System.currentTimeMillis() - recordingStartTimeMS;
			}
		}

		// A is the time to the last read, B the time to the first full ring, C the time to this
		// point.
		long recordingElapsedTimeA = timeReadReturnedMS - recordingStartTimeMS;
		mLogger.v(0, "recordingElapsedTime A", recordingElapsedTimeA/1000.f + "s");
		mLogger.v(0, "recordingElapsedTime B", recordingElapsedTimeB/1000.f + "s");
		long recordingStopTime = System.currentTimeMillis();
		long recordingElapsedTimeC = recordingStopTime - recordingStartTimeMS;
		mLogger.v(0, "recordingElapsedTime C", recordingElapsedTimeC/1000.f + "s");

		stopRecording();
		
		Logger.indent(-1);
    }

    private void stopRecording() {
    	mLogger.v(1, "stopRecording", " ");

		// Only stops the recorder if it is still recording, then waits up to 5 s for its state to
		// change.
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

		// Beat state is reset so the next recording starts waiting for a beat.
		mOwner.unlockScreen();

		mNumSpectraInHistory = 0;
		mWaitingForNextBeatToStart = true;
		mBeatStatus = Beat.DEFAULT;

        if (PreferencesActivity.mShowSpectrogram == 0)
        	Logger.indent(-1);
        else {
            // Unrolling the ring and computing spectra happen only with the spectrogram shown.
            if (mRecordingDesc.mSpectrogram != null)
            	mRecordingDesc.mSpectrogram.finishRecording(mOwner);

            // Unrolls a wrapped ring so the oldest sample comes first and column positions match
            // sample positions.
            if (mLooped && mRecordingStartPos != 0) {
            	//Rotate the looped buffer so the oldest sample comes first
            	mLogger.v(0, "Shifting looped recording", mRecordingStartPos + " ");
            	short[] temp = null;
            	int tempSize = mRecordingStartPos;
            	// Allocation halves after each OutOfMemoryError, so the rotation runs in smaller
            	// chunks when memory is tight. Each pass moves the first tempSize samples to the
            	// end, rotating the buffer left by tempSize; a last pass moves the remainder.
            	// Example: start position 10 with tempSize 4 takes passes of 4, 4 and 2.
            	while (tempSize > 0) {
            		// The first allocation that succeeds sets the chunk size; each failure halves
            		// it.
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
            		int size = (shift == numShifts-1 && remainder != 0) ? remainder : tempSize;
            		System.arraycopy(mRecordingDesc.mRecordingSrt, 0, temp, 0, size);
            		// Each pass moves the first size samples to the end and slides the rest to the
            		// front.
            		System.arraycopy(mRecordingDesc.mRecordingSrt, size, mRecordingDesc.mRecordingSrt, 0, mRecordingDesc.mRecordingSrt.length-size);
            		System.arraycopy(temp, 0, mRecordingDesc.mRecordingSrt, mRecordingDesc.mRecordingSrt.length-size, size);
            	}

            	// After rotation the recording starts at index 0, so both ring positions reset.
            	mRecordingEndPos = 0;
            	mRecordingStartPos = 0;
            }

    		// Playback selection, redraw timer and view are reset; the view is erased and redrawn
    		// on the UI thread.
    		mPlayBack.rewindSelection(false);
    		mMainView.stopRecordingRedrawTimer();
    		mMainView.setup(false);

    		mOwner.runOnUiThread(new Runnable() {public void run() {
    			mMainView.eraseView();
	    		mMainView.invalidateCarefully();
    		}});

			// Locks are cleared so the thread that fills in every column not yet computed during
			// recording can start.
			if (mRecordingDesc.mSpectrogram != null) {
				mNumFTThreadLocks = 0;
				generateRemainingSpectra(false);
			}
			Logger.indent(-1);
        }
    }

    private void processLevel() {
    	// Peak absolute value of the 16-bit read buffer. Negating -32768 gives 32768, whose square
    	// still fits an int.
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
		// 10·log10(peak²), which is 20·log10(peak). Example: 32767 gives about 90.3 dB; a silent
		// buffer gives Math.log10(0), negative infinity.
		mLevelDB = 10*(float)Math.log10(maxSample*maxSample);
    }

    private void processBeatCounter_step1_analyzeSpectralPower(int startIdx, int endIdx, float[] spectrumf) {
		// Sums one bin per index pair and adds the sum to both ring histories.
		float totalSpectraValue = 0;
		int idx = 0;
		// idx is incremented before use, so the first bin read is mSpectrogramStartBin, or bin 1
		// when that is 0 or the octave bands are read. One bin is read per two entries of the
		// startIdx..endIdx range.
		if (PreferencesActivity.mSpectrogramStartBin > 0 && spectrumf != mOctaveBands)
			idx = PreferencesActivity.mSpectrogramStartBin - 1;
		for (int i = startIdx; i < endIdx; i+=2) {
			++idx;
			totalSpectraValue += spectrumf[idx];
		}

		// Running-mean update in constant time: mean times length is the sum, minus the value
		// about to be overwritten, plus the new one, divided again. Example: length 4, mean 10,
		// overwritten 8, new 20 gives 52/4 = 13.
		mMeanTotalSpectraValueBrief *= (float)mTotalSpectraFValueHistoryBrief.length;
    	mMeanTotalSpectraValueBrief -= mTotalSpectraFValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos];
    	mMeanTotalSpectraValueBrief += totalSpectraValue;
    	mMeanTotalSpectraValueBrief /= (float)mTotalSpectraFValueHistoryBrief.length;
		mTotalSpectraFValueHistoryBrief[mTotalSpectraValueHistoryBriefNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryBriefNextPos = (mTotalSpectraValueHistoryBriefNextPos+1) % mTotalSpectraFValueHistoryBrief.length;

		// Same update on the extended window; both write indices wrap by modulo of their lengths.
		mMeanTotalSpectraValueExtended *= (float)mTotalSpectraFValueHistoryExtended.length;
		mMeanTotalSpectraValueExtended -= mTotalSpectraFValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos];
    	mMeanTotalSpectraValueExtended += totalSpectraValue;
    	mMeanTotalSpectraValueExtended /= (float)mTotalSpectraFValueHistoryExtended.length;
		mTotalSpectraFValueHistoryExtended[mTotalSpectraValueHistoryExtendedNextPos] = totalSpectraValue;
		mTotalSpectraValueHistoryExtendedNextPos = (mTotalSpectraValueHistoryExtendedNextPos+1) % mTotalSpectraFValueHistoryExtended.length;

		// Counts spectra up to the extended length; processBeatCounter checks nothing until this
		// count reaches it.
		if (++mNumSpectraInHistory > mTotalSpectraFValueHistoryExtended.length)
			mNumSpectraInHistory = mTotalSpectraFValueHistoryExtended.length;
    }

    private void processBeatCounter_step1_analyzeSpectralPower(int startIdx, int endIdx, int[] spectrumQuant) {
    	// Quantized counterpart that sums int bins into the int histories. It updates the same
    	// float means as the float overload.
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
    	// Each window's minimum is subtracted from its mean, so a constant background level does
    	// not count toward the beat ratio.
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
		// Hysteresis: while waiting, the floored brief mean must exceed threshold times the
		// extended one; after a start, it must fall below the extended one divided by √threshold.
		// Example: threshold 1.44 starts above 1.44 times and ends below about 0.833 times.
		if (mWaitingForNextBeatToStart) {
			if (meanTotalSpectraValueFlooredBrief > mBeatDetectionThreshold*meanTotalSpectraValueFlooredExtended) {
				mBeatStatus = Beat.START;
				mWaitingForNextBeatToStart = !mWaitingForNextBeatToStart;
				mTimeOfLastBeatStart = spectrumPosThisBeat;
			}
			// Seconds are converted to spectrum positions. Example: 11.6 ms positions make 5 s
			// about 431 positions. The help toast needs 5 s without a crossing and at most one per
			// 10 s.
			if (spectrumPosThisBeat - mTimeOfLastBeatEnd > (int)Math.round(5.0/mHalfTransformDurationSecs) &&
					PreferencesActivity.mShowOccasionalHelpMsgs != 0 &&
					spectrumPosThisBeat - mTimeOfLastBeatThresholdToast > (int)Math.round(10.0/mHalfTransformDurationSecs)) { //Every ten seconds, max, please
				mOwner.showToast("The beats are not exceeding the upper threshold. Consider tightening the threshold gap.", true);
				mTimeOfLastBeatThresholdToast = spectrumPosThisBeat;
			}
		}
		else {
			// The end threshold uses the same √threshold divisor as getLowerBeatDetectionValue.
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

	private void processBeatCounter_step3a_storeNewBeats(int spectrumPosThisBeat, int spectrumPosPrevBeat, int numSpectraSincePrevBeat, double secsSincePrevBeat) {
		//*************************Step 3a - Calculate initial beat rate, including interpolated beats*************************
		int totalSpectraToSpectraInterval = 0;
		int numBeats = 0;
		int spectraPosDiff;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			int nSpectraPos2 = nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1;
			if (mBeatStartTransformIndices[nSpectraPos] != -1 && mBeatStartTransformIndices[nSpectraPos2] != -1) {
				spectraPosDiff = mBeatStartTransformIndices[nSpectraPos] - mBeatStartTransformIndices[nSpectraPos2];
				totalSpectraToSpectraInterval += spectraPosDiff;
				++numBeats;
			} else {
				break;
			}
			// Setting the index to the length makes the loop's decrement land on the last slot,
			// wrapping the backward walk.
			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
		}
		double meanBeatDurationSecs = totalSpectraToSpectraInterval*mHalfTransformDurationSecs;
		if (numBeats > 0) {
			meanBeatDurationSecs /= (double)numBeats;
		}
		// How many beat intervals fit in the new gap, at least 1, and 1 when there is no history.
		// Example: mean 0.2 s and gap 0.61 s give 3.
		int numBeatsSincePrevBeat = meanBeatDurationSecs > 0.0 ? (int)Math.round(secsSincePrevBeat/meanBeatDurationSecs) : 1;
		numBeatsSincePrevBeat = Math.max(numBeatsSincePrevBeat, 1);
		// Shifts the 20-entry history left and appends the new estimate; the mean of all 20 is
		// used below.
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
		// When the smoothed count exceeds 1, the gap is divided by it as well as by the mean
		// duration, and the result is at least 1.
		if (meanNumBeatsSincePrevBeatI > 1) {
			mLogger.v(0, "processBeatCounter", "meanNumBeatsSincePrevBeatI: "+meanNumBeatsSincePrevBeatI);
			numBeatsSincePrevBeat = meanBeatDurationSecs > 0.0 ? (int)Math.round(secsSincePrevBeat/meanNumBeatsSincePrevBeat/meanBeatDurationSecs) : 1;
			numBeatsSincePrevBeat = Math.max(numBeatsSincePrevBeat, 1);
		}
		mLogger.v(0, "", "Beat start B: "+numBeats+", "+DecFmt.d2s(meanBeatDurationSecs, 0, 3));
		mBeatsDebugStrs[1] += "NumBeats" + numBeats + ", BeatDurSecs" + DecFmt.d2s(meanBeatDurationSecs, 0, 3);
		// Writes evenly spaced interpolated beats, with the last set to this beat's exact
		// position. Example: 52 positions over 3 beats give previous+17, previous+35 and this
		// beat.
		float numSpectraPerInterpolatedBeat = (float)numSpectraSincePrevBeat/(float)numBeatsSincePrevBeat;
		int nBeat = 1;
		int spectraPos = 0;
		for (; nBeat<=numBeatsSincePrevBeat; ++nBeat) {
			spectraPos = Math.round(spectrumPosPrevBeat+nBeat*numSpectraPerInterpolatedBeat);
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
		// The target rate is per hour. Example: 18000 per hour is 5 per second, so half a beat
		// lasts 0.1 s.
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);
		int historicalBeatToNewestBeatSpectraDiff;
		double historicalBeatToNewestBeatSecs;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
			// From newest to oldest, the first beat older than 60 s plus half a target beat, and
			// every older one up to the write index, are set to -1. Later scans stop there.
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
		// Counts beats inside each of the three windows, skipping this beat itself, and divides by
		// the time back to the oldest counted beat.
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
			// The beat at this very position is skipped; it only serves as the endpoint of the
			// span.
			if (historicalBeatToNewestBeatSpectraDiff == 0) {
				if (nSpectraPos == 0) {
					nSpectraPos = mBeatStartTransformIndices.length;
				}
				continue;
			}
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
		// Rate is the number of counted beats over the seconds from the oldest counted beat to
		// this one.
		mBeatsPerSec[0] = ((double)numHistoricalValidBeatsExtended/historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start C: "+DecFmt.d2s(mBeatsPerSec[0], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4));
		mBeatsDebugStrs[4] += numHistoricalValidBeatsExtended + ", " + spectraPosOfOldestHistoricalValidBeatExtended + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[0], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4);
		historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - spectraPosOfOldestHistoricalValidBeatIntermediate;
		historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
		mBeatsPerSec[1] = ((double)numHistoricalValidBeatsIntermediate/historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start D: "+DecFmt.d2s(mBeatsPerSec[1], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4));
		mBeatsDebugStrs[5] += numHistoricalValidBeatsIntermediate + ", " + spectraPosOfOldestHistoricalValidBeatIntermediate + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[1], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4);
		historicalBeatToNewestBeatSpectraDiff = spectrumPosThisBeat - spectraPosOfOldestHistoricalValidBeatBrief;
		historicalBeatToNewestBeatSecs = historicalBeatToNewestBeatSpectraDiff*mHalfTransformDurationSecs;
		mBeatsPerSec[2] = ((double)numHistoricalValidBeatsBrief/historicalBeatToNewestBeatSecs);
		mLogger.v(0, "processBeatCounter", "Beat start E: "+DecFmt.d2s(mBeatsPerSec[2], 0, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4));
		mBeatsDebugStrs[6] += numHistoricalValidBeatsBrief + ", " + spectraPosOfOldestHistoricalValidBeatBrief + ", " +
								DecFmt.d2s(historicalBeatToNewestBeatSpectraDiff, 0, 3) + ", " + DecFmt.d2s(historicalBeatToNewestBeatSecs, 0, 3) + ", " +
								DecFmt.d2s(mBeatsPerSec[2], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4);
	}

	/*
	 * Sum the beat-to-beat intervals lying within three stddevs of the previous mean, for each of the three history lengths
	 */
	private void processBeatCounter_step3c_determineBeatRate_method2_step1_calcSummedInterval(boolean[] dontProcess, int spectrumPosThisBeat, double[] meanSpectraToSpectraBeatInterval,
			double[] stddevSpectraToSpectraBeatInterval, int[] totalSpectraToSpectraInterval, int[] numBeats, int[] skipped) {
		// Beats count toward a window if they lie within its length plus half a target beat of
		// this beat. The extended window keeps every beat left after step 3b.
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);

		int spectraPosDiff;
		double historicalBeatToNewestBeatSecs;

		numBeats[0] = numBeats[1] = numBeats[2] = 0;
		skipped[0] = skipped[1] = skipped[2] = 0;
		boolean firstBeat = true;
		// History-full flags are recomputed on every call.
		mBeatHistoryFull[0] = mBeatHistoryFull[1] = mBeatHistoryFull[2] = false;
		for (int nSpectraPos=(mBeatStartTransformIndicesNextPos>0?mBeatStartTransformIndicesNextPos-1:mBeatStartTransformIndices.length-1); nSpectraPos != mBeatStartTransformIndicesNextPos && mBeatStartTransformIndices[nSpectraPos] != -1; nSpectraPos=(nSpectraPos>0?nSpectraPos-1:mBeatStartTransformIndices.length-1)) {
			spectraPosDiff = spectrumPosThisBeat - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = (double)spectraPosDiff * mHalfTransformDurationSecs;

			// A window counts as full once some beat lies within 1 s of its length before this
			// beat.
			if (historicalBeatToNewestBeatSecs > (double)mBeatsRateHistoryLenSecs[0]-1) {
				mBeatHistoryFull[0] = true;
			}

			// This beat is skipped; each interval is measured from a beat to the next newer one,
			// and this beat has none.
			if (spectraPosDiff == 0) {
				if (nSpectraPos == 0) {
					nSpectraPos = mBeatStartTransformIndices.length;
				}
				continue;
			}

			// Interval from this stored beat to the next newer one, in spectrum positions.
			spectraPosDiff = mBeatStartTransformIndices[(nSpectraPos+1)%mBeatStartTransformIndices.length] - mBeatStartTransformIndices[nSpectraPos];

			if (!dontProcess[0]) {
				// Intervals more than three standard deviations from the current mean are counted
				// as skipped. The first pass starts with a deviation of 999999, so it accepts
				// every interval.
				if (Math.abs(spectraPosDiff-meanSpectraToSpectraBeatInterval[0]) < stddevSpectraToSpectraBeatInterval[0]*3.0) {
					totalSpectraToSpectraInterval[0] += spectraPosDiff;
					numBeats[0] += 1;
				} else {
					skipped[0] += 1;
				}
			}

			if (!dontProcess[1] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[1] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-meanSpectraToSpectraBeatInterval[1]) < stddevSpectraToSpectraBeatInterval[1]*3.0) {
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
				if (firstBeat) {
					mBeatsDebugStrs[2] += spectraPosDiff + "/" + DecFmt.d2s(meanSpectraToSpectraBeatInterval[2], 0, 4) + ",";
				}
				if (Math.abs(spectraPosDiff-meanSpectraToSpectraBeatInterval[2]) < stddevSpectraToSpectraBeatInterval[2]*3.0) {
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
		// Mean interval and rate for each statistic still being processed. Example: a mean of 43
		// positions at 11.6 ms is about 0.499 s, about 2.0 beats per second.
		for (int i=0; i<3; ++i) {
			if (!dontProcess[i]) {
				// A count of zero becomes one so the division cannot fail.
				if (numBeats[i] == 0) {
					numBeats[i] = 1;
				}
				// A zero total leaves the previous mean and rate unchanged.
				if (totalSpectraToSpectraInterval[i] > 0) {
					meanSpectraToSpectraBeatInterval[i] = (double)totalSpectraToSpectraInterval[i]/(double)numBeats[i];
					mBeatsPerSec[i] = 1.0/(meanSpectraToSpectraBeatInterval[i]*mHalfTransformDurationSecs);
				}
			}
		}
	}

	/*
	 * Calculate the stddev of the accepted beat-to-beat intervals for each of the three history lengths
	 */
	private void processBeatCounter_step3c_determineBeatRate_method2_step3_calcStdDevInterval(boolean[] dontProcess, int spectrumPosThisBeat, int[] numBeats,
			double[] prevIterMeanSpectraToSpectraBeatInterval, double[] meanSpectraToSpectraBeatInterval, double[] stddevSpectraToSpectraBeatInterval) {
		// Uses the same window rules as the summing step, and accepts an interval only if it
		// passed that step's test against the previous mean and deviation.
		double targetBeatsPerSec = (double)PreferencesActivity.getTargetBeatRate()/(60.0*60.0);
		double targetBeatHalfDurationSecs = 1.0/(2.0*targetBeatsPerSec);

		int spectraPosDiff;
		double historicalBeatToNewestBeatSecs;
		double distFromMeanSqred;

		// The old deviations are copied before being reset, because the acceptance test needs them
		// while the new ones are summed.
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

			// Squared distances are taken from the new mean, while acceptance uses the previous
			// one.
			spectraPosDiff = mBeatStartTransformIndices[(nSpectraPos+1)%mBeatStartTransformIndices.length] - mBeatStartTransformIndices[nSpectraPos];
			historicalBeatToNewestBeatSecs = (double)(spectrumPosThisBeat-mBeatStartTransformIndices[nSpectraPos])*mHalfTransformDurationSecs;

			if (!dontProcess[0]) {
				if (Math.abs(spectraPosDiff-prevIterMeanSpectraToSpectraBeatInterval[0]) < oldStddevTrinity[0]*3.0) {
					distFromMeanSqred = ((spectraPosDiff-meanSpectraToSpectraBeatInterval[0])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[0]));
					stddevSpectraToSpectraBeatInterval[0] += distFromMeanSqred;
					++numBeats[0];
				}
			}

			if (!dontProcess[1] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[1] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-prevIterMeanSpectraToSpectraBeatInterval[1]) < oldStddevTrinity[1]*3.0) {
					distFromMeanSqred = ((spectraPosDiff-meanSpectraToSpectraBeatInterval[1])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[1]));
					stddevSpectraToSpectraBeatInterval[1] += distFromMeanSqred;
					++numBeats[1];
				}
			}

			if (!dontProcess[2] && historicalBeatToNewestBeatSecs <= (double)mBeatsRateHistoryLenSecs[2] + targetBeatHalfDurationSecs) {
				if (Math.abs(spectraPosDiff-prevIterMeanSpectraToSpectraBeatInterval[2]) < oldStddevTrinity[2]*3.0) {
					distFromMeanSqred = ((spectraPosDiff-meanSpectraToSpectraBeatInterval[2])*(spectraPosDiff-meanSpectraToSpectraBeatInterval[2]));
					stddevSpectraToSpectraBeatInterval[2] += distFromMeanSqred;
					++numBeats[2];
				}
			}

			if (nSpectraPos == 0) {
				nSpectraPos = mBeatStartTransformIndices.length;
			}
		}

		// Population deviation: the square root of the mean squared distance, with the count
		// raised to one when no interval was accepted.
		for (idx = 0; idx<3; ++idx) {
			if (!dontProcess[idx]) {
				if (numBeats[idx] == 0) {
					numBeats[idx] = 1;
				}
				stddevSpectraToSpectraBeatInterval[idx] = Math.sqrt(stddevSpectraToSpectraBeatInterval[idx]/numBeats[idx]);
			}
		}
	}

    /**
     * Iteratively estimates the mean beat interval for each of the three beat statistics, dropping a
     * statistic once too few of its intervals remain, and appends the results to the debug strings.
     */
    private void processBeatCounter_step3c_determineBeatRate_method2(final int spectrumPosThisBeat) {
        // Means start at 0 with very large deviations, so the first pass takes every interval.
        final int NUM_BEAT_STATS = 3;

        int[] numSpectraToSpectraDiffs = new int[NUM_BEAT_STATS];
        double[] meanSpectraToSpectraBeatInterval = new double[NUM_BEAT_STATS];
        double[] stddevSpectraToSpectraBeatInterval = new double[NUM_BEAT_STATS];
        meanSpectraToSpectraBeatInterval[0] = 0.0;
        meanSpectraToSpectraBeatInterval[1] = 0.0;
        meanSpectraToSpectraBeatInterval[2] = 0.0;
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

        // Up to four passes. Each sums the accepted intervals, drops any statistic that lost too
        // many, updates means and rates, stops early when nothing was skipped after the first
        // pass, and otherwise computes deviations for the next pass.
        for ( p = 0; p < 4; ++p ) {
            int[] numSpectraToSpectraDiffsBK = {numSpectraToSpectraDiffs[0], numSpectraToSpectraDiffs[1], numSpectraToSpectraDiffs[2]};
            int[] totalSpectraToSpectraDiff = new int[NUM_BEAT_STATS];
            processBeatCounter_step3c_determineBeatRate_method2_step1_calcSummedInterval(dontProcess, spectrumPosThisBeat, meanSpectraToSpectraBeatInterval, stddevSpectraToSpectraBeatInterval, totalSpectraToSpectraDiff, numSpectraToSpectraDiffs, skip);

            int i;
            for ( i = 0; i < NUM_BEAT_STATS; ++i )
                skipStr[i] += numSpectraToSpectraDiffs[i] + ":" + skip[i] + ",";

            // Stop processing a statistic once fewer than half of its intervals are kept
            for ( i = 0; i < NUM_BEAT_STATS; ++i ) {
                // A statistic is dropped when fewer than half of its intervals are kept. Example:
                // 3 kept and 5 skipped, since 3 is below 4. Its rate then keeps the value from the
                // last pass that updated it.
                if ( numSpectraToSpectraDiffs[i] < (numSpectraToSpectraDiffs[i] +skip[i])*0.5 ) {
                    totalSpectraToSpectraDiff[i] = -1;
                    numSpectraToSpectraDiffs[i] = numSpectraToSpectraDiffsBK[i];
                    skip[i] = -1;
                    dontProcess[i] = true;
                }
            }
            if ( dontProcess[0] && dontProcess[1] && dontProcess[2] )
                break;

            double[] prevIterMeanSpectraToSpectraBeatInterval = {meanSpectraToSpectraBeatInterval[0], meanSpectraToSpectraBeatInterval[1], meanSpectraToSpectraBeatInterval[2]};
            processBeatCounter_step3c_determineBeatRate_method2_step2_calcMeanIntervalAndBeatRate(dontProcess, totalSpectraToSpectraDiff, numSpectraToSpectraDiffs, meanSpectraToSpectraBeatInterval);
            // When a pass after the first skips nothing, the means have settled.
            if ( p > 0 && skip[0] == 0 && skip[1] == 0 && skip[2] == 0 ) // At least guarantees one iteration
                break;
            // The fourth pass stops before the deviation step, since no later pass would use it.
            if ( p == 3 )
                break;
            processBeatCounter_step3c_determineBeatRate_method2_step3_calcStdDevInterval(dontProcess, spectrumPosThisBeat, numSpectraToSpectraDiffs, prevIterMeanSpectraToSpectraBeatInterval, meanSpectraToSpectraBeatInterval, stddevSpectraToSpectraBeatInterval);
        }

        skipStr[0] += "]";
        skipStr[1] += "]";
        skipStr[2] += "]";
        mBeatsDebugStrs[3] += "P" + p + ", ";

        mLogger.v(0, "processBeatCounter", "Beat start C: " + DecFmt.d2s(mBeatsPerSec[0], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[0], 0, 4));
        mBeatsDebugStrs[4] += numSpectraToSpectraDiffs[0]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[0], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[0], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[0], 4, 2)+", " + skipStr[0];
        mLogger.v(0, "processBeatCounter", "Beat start D: " + DecFmt.d2s(mBeatsPerSec[1], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[1], 0, 4));
        mBeatsDebugStrs[5] += numSpectraToSpectraDiffs[1]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[1], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[1], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[1], 4, 2)+", " + skipStr[1];
        mLogger.v(0, "processBeatCounter", "Beat start E: " + DecFmt.d2s(mBeatsPerSec[2], 0, 4) + ", " + DecFmt.d2s(mBeatErrorSecsPerDay[2], 0, 4));
        mBeatsDebugStrs[6] += numSpectraToSpectraDiffs[2]+", "+DecFmt.d2s(meanSpectraToSpectraBeatInterval[2], 4, 2)+", "+DecFmt.d2s(mBeatsPerSec[2], 2, 4)+", "+DecFmt.d2s(mBeatErrorSecsPerDay[2], 4, 2)+", " + skipStr[2];
    }

    private void processBeatCounter_step3d_determineBeatRateError() {
        // Error in seconds per day: 86400 times the relative rate difference. Example: target
        // 18000 per hour (5 per second) measured at 5.001 gives 17.28 s per day.
        double targetBeatRate = PreferencesActivity.getTargetBeatRate();
        double targetBeatsPerSec = targetBeatRate/3600.0;
        mBeatErrorSecsPerDay[0] = (86400.0*mBeatsPerSec[0] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
        mBeatErrorSecsPerDay[1] = (86400.0*mBeatsPerSec[1] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
        mBeatErrorSecsPerDay[2] = (86400.0*mBeatsPerSec[2] - 86400.0*targetBeatsPerSec)/targetBeatsPerSec;
    }

    private void processBeatCounter_step3_processNewBeat(final int spectrumPosThisBeat, final int spectrumPosPrevBeat, final int numSpectraSincePrevBeat, final double secsSincePrevBeat) {
        // Order matters: beats are stored, then old ones cleared, then rates computed from what
        // remains, then errors from those rates.
        mLogger.v(0, "processBeatCounter", "Beat start A: " + spectrumPosThisBeat + ", " + spectrumPosPrevBeat + ", " + numSpectraSincePrevBeat + ", " + DecFmt.d2s(secsSincePrevBeat, 0, 3));
        mBeatsDebugStrs[0] = "A: " + spectrumPosPrevBeat + ", " + spectrumPosThisBeat + ", " + numSpectraSincePrevBeat + ", " + DecFmt.d2s(secsSincePrevBeat, 0, 3);
        mBeatsDebugStrs[1] = "B: ";
        mBeatsDebugStrs[2] = "C: ";
        mBeatsDebugStrs[3] = "D: ";
        mBeatsDebugStrs[4] = "E: ";
        mBeatsDebugStrs[5] = "F: ";
        mBeatsDebugStrs[6] = "G: ";

        processBeatCounter_step3a_storeNewBeats(spectrumPosThisBeat, spectrumPosPrevBeat, numSpectraSincePrevBeat, secsSincePrevBeat);

        processBeatCounter_step3b_clearAncientHistory(spectrumPosThisBeat);

        processBeatCounter_step3c_determineBeatRate_method2(spectrumPosThisBeat);

        processBeatCounter_step3d_determineBeatRateError();
    }

    /**
     * Analyzes the latest spectrum and, once the history is full, decides whether it starts a new beat.
     */
    private void processBeatCounter(final int startIdx, final int endIdx) {
        // Position of the spectrum about to be added, used as this spectrum's time.
        int spectrumPosThisBeat = mRecordingDesc.mSpectrogram.getNextSpectrumPosWithUnrolledLoops();
        // Newest ring slot. When it holds -1, the gap is one more than the position.
        int spectrumPosPrevBeat = mBeatStartTransformIndices[mBeatStartTransformIndicesNextPos > 0 ? mBeatStartTransformIndicesNextPos-1 : mBeatStartTransformIndices.length-1];
        int numSpectraSincePrevBeat = spectrumPosThisBeat - spectrumPosPrevBeat;
        double secsSincePrevBeat = numSpectraSincePrevBeat*mHalfTransformDurationSecs;

        // While waiting for a start, spectra within 0.05 s of the previous beat are ignored
        // entirely and not added to the histories; after a start every spectrum is analyzed.
        if ( !mWaitingForNextBeatToStart || !(secsSincePrevBeat < 0.05) ) {
            final float[] spectrumf = (mSpectrumMethod == 0 ? mSpectrumFlt: null);
            final int[] spectrumQuant = (mSpectrumMethod != 0 ? mSpectrumQuant: null);

            if (mOctaveBands != null) {
                final float[] octaveBands = mOctaveBands;
                // Octave bands take precedence over the bin spectrum; they are passed with the
                // range 0 to the band count.
                processBeatCounter_step1_analyzeSpectralPower(0, octaveBands.length, octaveBands);
            } else if (spectrumf != null) {
                processBeatCounter_step1_analyzeSpectralPower(startIdx, endIdx, spectrumf);
            } else {
                processBeatCounter_step1_analyzeSpectralPower(startIdx, endIdx, spectrumQuant);
            }

            if ( mNumSpectraInHistory < mTotalSpectraQuantValueHistoryExtended.length ) // Don't check for beats until we've filled the buffers
                return;

            processBeatCounter_step2_updateBeatStatus(spectrumPosThisBeat);

            if ( mBeatStatus == Beat.START ) {
                processBeatCounter_step3_processNewBeat(spectrumPosThisBeat, spectrumPosPrevBeat, numSpectraSincePrevBeat, secsSincePrevBeat);
                // Flags the integrated history to mark this beat when it next advances an entry.
                mMarkBeatInIntegratedSpectra = true;
            }
        }
    }

    private void processIntegratedSpectraHistory(int startIdx, int endIdx) {
        // Uses the same source as the beat counter: octave bands if present, else the float or
        // quantized bin spectrum.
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
            // when that is 0 or for octave bands. Example: start bin 5 and indices 0 to 8 read
            // bins 5, 6, 7 and 8.
            int spectrumBinIdx = (PreferencesActivity.mSpectrogramStartBin > 0 && spectrumf != mOctaveBands ? PreferencesActivity.mSpectrogramStartBin-1: 0);
            for ( int i = startIdx; i < endIdx; i += 2 )
                sum += spectrumf[++spectrumBinIdx];

            int spectrumPosThisBeat = mRecordingDesc.mSpectrogram.getNextSpectrumPosWithUnrolledLoops();

            // A new history entry starts whenever the position is a multiple of the time scale.
            // Example: scale 4 sums positions 8 to 11 into one entry and shifts at 12.
            int subPixelIdx = spectrumPosThisBeat%mIntegratedSpectraHistoryTimeScale;
            if ( subPixelIdx == 0 ) {
                // A negated value marks a beat in the history
                if ( mMarkBeatInIntegratedSpectra ) {
                    // The beat mark negates the entry before the one being built, before the
                    // shift.
                    mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-2] *= -1.0;
                    mMarkBeatInIntegratedSpectra = false;
                }

                // Shifts the history left by one entry and starts the newest at zero.
                for ( int i = 0; i < mIntegratedSpectraHistory.length-1; ++i )
                    mIntegratedSpectraHistory[i] = mIntegratedSpectraHistory[i+1];
                mIntegratedSpectraHistory[mIntegratedSpectraHistory.length-1] = 0.0;
            }

            // With beats shown, the entry accumulates the brief running mean instead of the raw
            // bin sum.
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
        // Walks back from the newest sample in steps of the time scale and fills the plot from its
        // right edge leftward.
        int plotIdx = mBufferForPlottingFlt.length;
        int recordingIdx;
        int waveformTimeScale = PreferencesActivity.mWaveformTimeScale;
        final short srt[] = mRecordingDesc.mRecordingSrt;
        int srtLen = srt.length;
        while ( waveformTimeScale > srtLen ) { // Shrink the time scale until one step fits into the recording
            PreferencesActivity.changeWaveformTimeScale(false);
            waveformTimeScale = PreferencesActivity.mWaveformTimeScale;
        }
        float signalMean = 0.0f;
        if (PreferencesActivity.mSubtractMeanSignal != 0) {
            // The mean uses the same stride, starting one behind the write index, and divides by
            // the full plot width.
            recordingIdx = mRecordingEndPos - 1;
            if (recordingIdx < 0) {
                recordingIdx += srtLen;
            }
            plotIdx = mBufferForPlottingFlt.length - 1;
            while (plotIdx >= 0) {
                signalMean += srt[recordingIdx];
                recordingIdx -= waveformTimeScale;
                if (recordingIdx < 0) {
                    break;
                }
                --plotIdx;
            }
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
                    // One behind the write index is the newest sample; before the first write it
                    // wraps to the ring's last slot. The walk itself does not wrap, so plot
                    // entries past index 0 are zero-filled.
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
                        // Example: end index 1000, scale 4, width 480 put samples 999, 995 and so
                        // on into entries 479 down to 230, and zeros into entries 229 down to 0.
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
                        // Same walk with the mean removed from each sample.
                        mBufferForPlottingFlt[plotIdx] = srt[recordingIdx] - signalMean;
                        recordingIdx -= waveformTimeScale;
                        --plotIdx;
                    }
                }
            }
        }
    }

  private void showOccasionalHelpMessages(int startIdx, int endIdx)
  {
    // Counts how many bins are not too weak and not too strong, records the result in the
    // six-entry history, and toasts at most once per 30 s when most recent spectra fail either
    // test.
    if (PreferencesActivity.mShowOccasionalHelpMsgs != 0)
    {
      int numNonWeak = 0;
      int numNonStrong = 0;
      long nonWeakCutoff = 0;
      long nonStrongCutoff = 0;

      if (mSpectrumMethod == 0)
      {
        float[] data;
        if (PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE && PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_POWER && PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_DB)
        {
          data = mSpectrumFlt;
        }
        else // Octave bands
        {
          data = mOctaveBands;
          startIdx = 0;
          // The bands cover the whole spectrum, so whatever the start bin the pre-incremented
          // idx1 visits indices 1 to length-1, one step per pair.
          if (data != null)
            endIdx = data.length*2-2;
        }
        // No float data means nothing is checked or recorded this time.
        if (data == null)
          return;

        int height = mMainView.getSpectrogramBounds().height();
        // Pixel thresholds at one sixteenth from each edge of the spectrogram height. Example:
        // height 320 gives 20 and 300.
        int weakThreshold = height / 16;
        int strongThreshold = height - height / 16;

        if (PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE && PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_POWER && PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_DB)
        {
          // Bin spectra need a twentieth of the bins above the weak threshold and a third below
          // the strong one; band spectra need a quarter and a half, at least 2 each.
          nonWeakCutoff = data.length / 20;
          nonStrongCutoff = data.length / 3;
        }
        else
        {
          nonWeakCutoff = Math.max(data.length / 4, 2);
          nonStrongCutoff = Math.max(data.length / 2, 2);
        }

        float gain;
        // Values are scaled to pixels: by 1/inverse gain for amplitude and power, or by height
        // over the maximum dB for dB types.
        if (PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_OCTAVE_BANDS_DB)
          gain = 1.0f / PreferencesActivity.mInvGain;
        else // Decibels
          gain = (float)height / PreferencesActivity.mMaxDB;

        int idx1 = 0;
        if (PreferencesActivity.mSpectrogramStartBin > 0 && data != mOctaveBands)
          idx1 = PreferencesActivity.mSpectrogramStartBin-1;

        for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
        {
          // The scan stops as soon as both counts reach their cutoffs, since the result is then
          // known.
          float gainedSpectralVal = data[++idx1] * gain;
          if (gainedSpectralVal > weakThreshold)
            ++numNonWeak;
          if (gainedSpectralVal < strongThreshold)
            ++numNonStrong;
          if (numNonWeak >= nonWeakCutoff && numNonStrong >= nonStrongCutoff)
            break;
        }
      }
      else if (mSpectrumMethod == 2)
      {
        int[] spectrum = mSpectrumQuant;
        if (spectrum == null)
          return;

        // Quantized values use the 0..255 scale directly: above 15 (31 for dB) is not weak, below
        // 235 is not strong.
        nonWeakCutoff = spectrum.length / 20;
        nonStrongCutoff = spectrum.length / 3;

        int weakCutoff;
        if (PreferencesActivity.mSpectrumType != SPECTRUM_TYPE_DB)
          weakCutoff = 15;
        else
          weakCutoff = 31;

        int idx1 = 0;
        if (PreferencesActivity.mSpectrogramStartBin > 0)
          idx1 = PreferencesActivity.mSpectrogramStartBin-1;

        for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
        {
          int val = spectrum[++idx1];
          if (val > weakCutoff)
            ++numNonWeak;
          if (val < 235)
            ++numNonStrong;
          if (numNonWeak >= nonWeakCutoff && numNonStrong >= nonStrongCutoff)
            break;
        }
      }

      // Shift the history and append the current spectrum's result
      for (int i = 0; i < mNonWeakSpectraHistory.length-1; ++i)
      {
        // Shifts both histories left; the newest result goes into the last slot.
        mNonWeakSpectraHistory[i] = mNonWeakSpectraHistory[i+1];
        mNonStrongSpectraHistory[i] = mNonStrongSpectraHistory[i+1];
      }
      mNonWeakSpectraHistory[mNonWeakSpectraHistory.length-1] = numNonWeak >= nonWeakCutoff;
      mNonStrongSpectraHistory[mNonStrongSpectraHistory.length-1] = numNonStrong >= nonStrongCutoff;

      long currTime = System.currentTimeMillis();
      if (currTime - mTimeOfLastSpectraBrightnessToast > 30000)
      {
        int nonWeakCount = 0;
        int nonStrongCount = 0;
        // Counts only the five older flags, leaving out the one just added; fewer than three true
        // triggers the toast.
        for (int i = 0; i < mNonWeakSpectraHistory.length-1; ++i)
        {
          if (mNonWeakSpectraHistory[i])
            ++nonWeakCount;
          if (mNonStrongSpectraHistory[i])
            ++nonStrongCount;
        }
        // Both toasts can fire in the same check, and either one restarts the 30 s wait.
        if (nonWeakCount < mNonWeakSpectraHistory.length / 2)
        {
          mOwner.showToast("The spectra seem very weak. Tap right half of spectrogram or spectrum to increase gain.", true);
          mTimeOfLastSpectraBrightnessToast = currTime;
        }
        if (nonStrongCount < mNonStrongSpectraHistory.length / 2)
        {
          mOwner.showToast("The spectra seem very strong. Tap left half of spectrogram or spectrum to decrease gain.", true);
          mTimeOfLastSpectraBrightnessToast = currTime;
        }
      }
    }
  }

  private void generateSpectrum(int transformFrames, int numBins, int indexBaseOffset, int startIdx, int endIdx, float[] procBuf)
  {
    // realForward output holds Re and Im of bin k at indices 2k and 2k+1, with DC at index 0 and
    // Nyquist at index 1. So the pair at idx0 is bin idx0/2, and DC and Nyquist are read from
    // indexBaseOffset and indexBaseOffset+1.
    try
    {
      float[] spectrumf = mSpectrumFlt;
      int[]   specQuant = mSpectrumQuant;

      // idx1 starts one below the start bin and is incremented before each write, so bin k lands
      // at index k. Example: start bin 3 gives startIdx 6 and a first write to index 3.
      int idx1 = 0;

      if (PreferencesActivity.mSpectrogramStartBin > 0)
        idx1 = PreferencesActivity.mSpectrogramStartBin-1; // Yes, subtract!
          
      if (mSpectrumMethod == 0)
      {
        if (     PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_AMPLITUDE || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE) // Absolute value
        {
          // Amplitude is the magnitude of each complex pair.
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            spectrumf[++idx1] = (float)Math.sqrt(procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
              
          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            spectrumf[0] = Math.abs(procBuf[indexBaseOffset]);
          }
          // The Nyquist value goes into the last slot only when the end bin setting equals the bin
          // count.
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            spectrumf[spectrumf.length-1] = Math.abs(procBuf[indexBaseOffset+1]);
          }            
        }
        else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_POWER || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) // Power spectrum
        {
          // Power is the squared magnitude; octave-band dB types also store power here, since
          // generateOctaves converts band sums to dB.
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            spectrumf[++idx1] = (procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);

          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            spectrumf[0] = procBuf[indexBaseOffset]*procBuf[indexBaseOffset];
          }
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            spectrumf[spectrumf.length-1] = procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1];
          }            
        }
        else if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_DB) // Power spectrum in dB
        {
          // Power is scaled by (4/N)² before converting to dB. Example: N = 1024 gives a factor of
          // 1/65536. Zero power gives Math.log10(0), negative infinity.
          float transformFramesRecip = 1.0f / (transformFrames);
          float transformFramesRecip4 = transformFramesRecip*4.0f;
          float transformFramesRecip4Sqr = transformFramesRecip4*transformFramesRecip4;
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
          {
            float pwrSpec = (procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1])*transformFramesRecip4Sqr;
            spectrumf[++idx1] = 10.0f*(float)Math.log10(pwrSpec);
          }
        }
      }
      else
      {
        if (mSpectrumMethod == 1) // Quantized spectra, lookup table search 1
        {
          float[] spectraLookupTable = Spectrogram.getSpectraLookupTable();
          int val = 0;
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
          {
            // A negative result is decoded as -(value)-1, a non-negative one is raised by one, and
            // the result is capped at 255 to fit the quantized range.
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[++idx1] = val;
          }
          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[indexBaseOffset]*procBuf[indexBaseOffset]);
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[0] = val;
          }
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1]);
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[specQuant.length-1] = val;
          }
        }
        else // Quantized spectra, lookup table search 2
        {
          float[] spectraLookupTable = Spectrogram.getSpectraLookupTable();
          // Search 2 returns the quantized value directly; DC and Nyquist use the real part alone,
          // squared.
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            specQuant[++idx1] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
          if (PreferencesActivity.mSpectrogramStartBin == 0)
            specQuant[0] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[indexBaseOffset]*procBuf[indexBaseOffset]);
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
            specQuant[specQuant.length-1] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1]);            
        }
      }
    }
    catch(Exception ex)
    {
      // Errors while building a spectrum are ignored
    }

    // Octave bands are built from the float bin spectrum just written, which is why the octave
    // types use spectrum method 0.
    if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB) // Octave bands
      generateOctaves(transformFrames, numBins);
  }
       


  public void generateOctaveSpecs()
  {
    mLogger.v(1, "generateOctaveSpecs", "begin: "+PreferencesActivity.mSampleRate+", "+PreferencesActivity.mTransformFrames);
    // Builds band edges for fractional-octave bands: each center is the base frequency times
    // 2^(k/divisions), and each lower edge is the center divided by 2^(1/(2·divisions)).
    double samplingRate = PreferencesActivity.mSampleRate;
    int transformSize = PreferencesActivity.mTransformFrames;
    int numPowerSpectraBins = transformSize / 2 + 1; // Nyquist bin included
    double nyQuistFreqHz = samplingRate / 2.0;
    // Bin i has upper edge i times the bin width. Example: 44100 Hz and 1024 frames give
    // 22050/513, about 42.98 Hz per bin.
    double binWidthHz = nyQuistFreqHz / numPowerSpectraBins;
    double[] binUpperEdgeHz = new double[numPowerSpectraBins];
    for (int i = 0; i < binUpperEdgeHz.length; ++i)
      binUpperEdgeHz[i] = i*binWidthHz;

    double octaveDivisions = PreferencesActivity.mNumOctaveDivisions;
    double octaveLowerEdgeScalarWidth = Math.pow(2.0, 1.0/(2.0*octaveDivisions));
    double baseFrequencyHz = PreferencesActivity.mBaseOctaveFrequency;

    // The base band must span more than one bin; when it does not, the base frequency is doubled
    // and the search repeats.
    while (true)
    {
      // Find the last bin whose upper edge lies below the base frequency
      int currentBandLowerEdgeBin = -1;
      // Stops at the first bin whose edge is not below the base, then steps back one. Example:
      // base 1000 Hz at 42.98 Hz per bin ends at bin 23, whose edge is about 988.6 Hz.
      while (currentBandLowerEdgeBin < binUpperEdgeHz.length-1)
      {
        ++currentBandLowerEdgeBin;
        if (!(binUpperEdgeHz[currentBandLowerEdgeBin] < baseFrequencyHz))
        {
          break;
        }
      }
      --currentBandLowerEdgeBin;

      // The band centered on the base frequency must span more than one bin
      int octOffset = 0;
      int topOctBandBin = currentBandLowerEdgeBin;
      double octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
      double octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
      double octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
      int prevTopOctBandBin = topOctBandBin;
      // Walks down to the last bin at or below the base band's lower edge. Example: one division
      // gives a lower edge of 707.1 Hz, reached at bin 16, seven bins below 23, so the band is
      // accepted.
      while (topOctBandBin >= 0 && binUpperEdgeHz[topOctBandBin] > octaveBandLowerEdgeHz)
        --topOctBandBin;

      if (prevTopOctBandBin - topOctBandBin > 1)
      {
        currentBandLowerEdgeBin = -1;
        while (currentBandLowerEdgeBin < binUpperEdgeHz.length-1)
        {
          ++currentBandLowerEdgeBin;
          if (!(binUpperEdgeHz[currentBandLowerEdgeBin] < baseFrequencyHz))
          {
            break;
          }
        }
        --currentBandLowerEdgeBin;

        List<Integer> bandEdgeBins = new ArrayList<Integer>();
        List<Float> bandCenterFreqs = new ArrayList<Float>();
        List<Integer> octaveBandPrimaries = new ArrayList<Integer>();

        // Bands at and below the base frequency
        octOffset = 0;
        topOctBandBin = currentBandLowerEdgeBin;
        while (true)
        {
          octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
          octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
          octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
          prevTopOctBandBin = topOctBandBin;
          while (topOctBandBin >= 0 && binUpperEdgeHz[topOctBandBin] > octaveBandLowerEdgeHz)
            --topOctBandBin;
          if (prevTopOctBandBin - topOctBandBin <= 1)
            break;
          mLogger.v(0, "generateOctaveSpecs", "A: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", "+topOctBandBin);

          // Downward bands stop once a band spans one bin or less, or its edge reaches bin 0.
          if (topOctBandBin <= 0)
            break;

          // Offsets that are whole multiples of the division count are whole octaves and are
          // recorded as primaries.
          if (-octOffset % (int)octaveDivisions == 0)
            octaveBandPrimaries.add(topOctBandBin);
          bandEdgeBins.add(topOctBandBin);
          bandCenterFreqs.add((float)octaveBandCenterHz);
          --octOffset;
        }

        // Bands above the base frequency
        octOffset = 1;
        topOctBandBin = currentBandLowerEdgeBin;
        while (true)
        {
          octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
          octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
          octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
          // Upward bands stop once a lower edge passes the Nyquist frequency.
          if (octaveBandLowerEdgeHz > nyQuistFreqHz)
          {
            mLogger.v(0, "generateOctaveSpecs", "C: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", Nyquist frequency exceeded");
            break;
          }
          boolean found = false;
          // Walks up past edges at or below the lower edge, then steps back one, leaving the last
          // such bin.
          while (topOctBandBin < numPowerSpectraBins && binUpperEdgeHz[topOctBandBin] <= octaveBandLowerEdgeHz)
          {
            ++topOctBandBin;
            found = true;
          }
          if (found)
            --topOctBandBin;
          mLogger.v(0, "generateOctaveSpecs", "B: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", "+topOctBandBin);

          if (topOctBandBin > numPowerSpectraBins)
            break;

          if (octOffset % (int)octaveDivisions == 0)
            octaveBandPrimaries.add(topOctBandBin);
          bandEdgeBins.add(topOctBandBin);
          bandCenterFreqs.add((float)octaveBandCenterHz);
          ++octOffset;
        }

        // Bin 0, with center 0, is added so the lowest band starts at DC.
        MyAssert.assrt(!bandEdgeBins.contains(0));
        if (!bandEdgeBins.contains(0))
        {
          bandEdgeBins.add(0);
          bandCenterFreqs.add(0.0f);
        }

        // Edges do not decrease as centers rise, so sorting each list separately keeps each edge
        // beside its center.
        Collections.sort(bandEdgeBins);
        Collections.sort(bandCenterFreqs);
        List<Integer> octaveBandSpectralBinEdges = new ArrayList<Integer>();
        mOctaveBandPrimaries = new ArrayList<float[]>();
        // Starts above any real bin, so the topmost band never counts as a duplicate.
        int prevBandEdgeBin = 999999;

        // Work backwards
        for (int i = bandEdgeBins.size()-1; i >= 0; --i)
        {
          int bandEdgeBin = bandEdgeBins.get(i);
          float bandCenterFreq = bandCenterFreqs.get(i);
          // Walking down from the highest band, the first edge equal to the previous one ends the
          // list, and every lower band is dropped.
          if (bandEdgeBin == prevBandEdgeBin) // Stop at the first duplicate band edge
            break;

          if (bandCenterFreq == baseFrequencyHz)
          {
            // The base band's width in bins is the next higher edge minus its own.
            mBaseFrequencyNumBins = -bandEdgeBin + prevBandEdgeBin;
          }

          prevBandEdgeBin = bandEdgeBin;
          octaveBandSpectralBinEdges.add(0, bandEdgeBin);

          // Primaries keep the sorted-list index and center frequency of each whole-octave band
          // that remains.
          if (octaveBandPrimaries.contains(bandEdgeBin))
            mOctaveBandPrimaries.add(0, new float[]{i,bandCenterFreq});

          mLogger.v(0, "generateOctaveSpecs", "D: band lower edge bin, center freq: "+bandEdgeBin+", "+bandCenterFreq);
        }

        mOctaveBandSpectralBinEdges = new int[octaveBandSpectralBinEdges.size()];
        for (int i = 0; i < octaveBandSpectralBinEdges.size(); ++i)
          mOctaveBandSpectralBinEdges[i] = octaveBandSpectralBinEdges.get(i);

        Logger.indent(-1);
        return;
      }

      mLogger.v(0, "generateOctaveSpecs", "Failed to find good center band for base frequency "+baseFrequencyHz+".  Doubling and trying again...");
      baseFrequencyHz = baseFrequencyHz * 2.0;
    }
  }


  private void generateOctaves(int transformFrames, int numBins)
  {
    float[] spectrumf = mSpectrumFlt;
    float[] octaveBands = mOctaveBands;

    // Bands are rebuilt from zero for every spectrum.
    Arrays.fill(octaveBands, 0f);
    int[] octaveBandSpectralBinEdges = mOctaveBandSpectralBinEdges;
    // One running bin index covers all bands, since each band ends where the next begins. Example:
    // edges [0, 4, 10] with 513 bins give bins 0 to 3, 4 to 9 and 10 to 512.
    int spectralBin = octaveBandSpectralBinEdges[0];
    int numBands = octaveBands.length;
    int numSpectralBins = spectrumf.length;

    if (PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE || PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_POWER) // Octaves
    {
      for (int j = 0; j < numBands; ++j)
      {
        int octaveBandMaxSpectralBin;
        if (j < numBands-1) 
          octaveBandMaxSpectralBin = octaveBandSpectralBinEdges[j+1];
        else
          octaveBandMaxSpectralBin = 999999;
        
        float sum = 0;
        while(spectralBin < numSpectralBins && spectralBin < octaveBandMaxSpectralBin)
        {
          sum += spectrumf[spectralBin];
          ++spectralBin;
        }

        // Amplitude and power sums are divided by the base band's width, so a band as wide as the
        // base band reads as its mean bin.
        sum = sum / mBaseFrequencyNumBins;

        octaveBands[j] = sum;
      }
    }
    else // OctavesDb
    {
      MyAssert.assrt(PreferencesActivity.mSpectrumType == SPECTRUM_TYPE_OCTAVE_BANDS_DB);
      // Power sums are scaled by 1/N² before dB conversion, and negative dB values are clamped to
      // 0.
      float xform = 1.0f / transformFrames;
      float xformSqr = xform*xform;

      for (int j = 0; j < numBands; ++j)
      {
        int octaveBandMaxSpectralBin;
        if (j < numBands-1) 
          octaveBandMaxSpectralBin = octaveBandSpectralBinEdges[j+1];
        else
          octaveBandMaxSpectralBin = 999999;
        
        float sum = 0;
        while(spectralBin < numSpectralBins && spectralBin < octaveBandMaxSpectralBin)
        {
          sum += spectrumf[spectralBin];
          ++spectralBin;
        }

        sum = 10.0f*(float)Math.log10(sum*xformSqr);
        if (sum < 0f)
        {
          sum = 0f;
        }

        octaveBands[j] = sum;
      }
    }

    return;
  }

	
	private void processSpectra()
	{
		if(mPendingGainChange != 0)
		{
			// Gain changes requested from the UI are applied here, between spectra on the
			// recording thread: preferences, legend, spectrogram and lookup table together.
			PreferencesActivity.changeGain(mPendingGainChange);
			mMainView.setupIntensityLegend();
			if(mRecordingDesc.mSpectrogram != null)
			{
				mRecordingDesc.mSpectrogram.changeGainWhileRecording(PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_DB||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB?PreferencesActivity.mMaxDB:PreferencesActivity.mInvGain);
			}
			Spectrogram.generateSpectraLookupTable(PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_DB||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB?PreferencesActivity.mMaxDB:PreferencesActivity.mInvGain,mBaseFrequencyNumBins);
			mPendingGainChange = 0;
		}

		int transformFrames = PreferencesActivity.mTransformFrames;
		int numBins = getNumSpectrumBins();
		// Bin range as array indices: the pair for the start bin (bin 1 when it is 0) through the
		// end-bin pair. Example: 513 bins over the full range give startIdx 2 and endIdx 1022.
		int indexBaseOffset = mFFTMethod!=FFT_Method.NUMERICAL_RECIPES?0:1;//Numerical Recipes arrays are indexed from 1
		//This is an interval specifing which (single-sided) portion of the spectrum we wish to show.
		int startIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramStartBin>0?PreferencesActivity.mSpectrogramStartBin*2:2);
		int endIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramEndBin<numBins-1?PreferencesActivity.mSpectrogramEndBin*2:((numBins-2)*2));
		
		//Only single-precision 16-bit samples are processed
		if(PreferencesActivity.mDoublePrecisionFloats == 0)
		{
			if(PreferencesActivity.mSampleBytes == 2)
			{
				// Transform t combines half frame t-1 (the carried overlap) with half frame t of
				// this buffer, so transform 0 uses the previous buffer's last half. Only the first
				// limit-many transforms are computed.
				int maxSpectraCalcedPerBuffer = mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer;
				float[] overlap = mOverlapHalfFrameFlt;
				short[] recBuf = mReceivedAudioBufferSrt;
				float[] procBuf = mProcessingAudioBufferFlt;
				int transformHalfFrames = mTransformHalfFrames;
				for(int transform=0; transform<maxSpectraCalcedPerBuffer; transform++)
				{
					// With the spectrogram hidden, transform 0 is skipped and the loop ends after
					// the first transform, so one spectrum per buffer feeds the other views.
					if(PreferencesActivity.mShowSpectrogram != 0 || transform != 0)
					{
						// After skipped spectra the overlap is stale, so it is reloaded from this
						// buffer and the column is skipped to keep spectrogram time aligned.
						if(mOverlapHalfFrameDirty)
						{
							for(int idx1=0,idx2=transform*transformHalfFrames; idx1<transformHalfFrames; idx1++, idx2++)
							{
								overlap[idx1] = recBuf[idx2];
							}
							mRecordingDesc.mSpectrogram.skipSpectra(1);
							mOverlapHalfFrameDirty = false;
							continue;
						}
						int idx1 = indexBaseOffset;
						// In both branches the new half frame starts at transform times the
						// half-frame count in the read buffer.
						int idx2 = (transform-1)*transformHalfFrames;
						if(transform == 0)
						{
							idx2 += transformHalfFrames;
							System.arraycopy(overlap,0,procBuf,idx1,transformHalfFrames);
							idx1 += transformHalfFrames;
						}
						else
						{
							System.arraycopy(overlap,0,procBuf,idx1,transformHalfFrames);
							idx1 += transformHalfFrames;
							idx2 += transformHalfFrames;
						}
						for(int idx3=0; idx3<transformHalfFrames; idx3++, idx1++, idx2++)
						{
							procBuf[idx1] = recBuf[idx2];
						}
						// The second half of this transform becomes the overlap for the next one;
						// it is saved before windowing and the transform overwrite the buffer.
						System.arraycopy(procBuf,transformHalfFrames+indexBaseOffset,overlap,0,transformHalfFrames);
						
						if(PreferencesActivity.mSubtractMeanSignal != 0)
						{
							float mean = 0.0f;
							for(int t=0; t<transformFrames; t++, idx1++)
							{
								mean += procBuf[t];
							}
							mean /= transformFrames;
							for(int t=0; t<transformFrames; t++, idx1++)
							{
								procBuf[t] -= mean;
							}
						}
						
						// The window is applied after the optional mean removal, over the whole
						// transform.
						float[] window = mWindowFtn.getWindowFtnf();
						if(window != null)
						{
							for(int idx_=indexBaseOffset,i=0; i<transformFrames; i++,idx_++)
							{
								procBuf[idx_] *= window[i];
							}
						}
						if(mFFTMethod == FFT_Method.NUMERICAL_RECIPES)
						{
							mFFT2f.complexFFT(procBuf, true);
							mFFT2f.finishRealFFT(procBuf);
						}
						else if(mFFTMethod == FFT_Method.JTRANSFORMS)
						{
							// realForward works in place, leaving the packed spectrum in the same
							// buffer.
							mFFTf.realForward(procBuf);
						}
						generateSpectrum(transformFrames, numBins, indexBaseOffset, startIdx, endIdx, procBuf);
						if(PreferencesActivity.mShowBeats != 0)
						{
							processBeatCounter(startIdx, endIdx);
						}
						if(PreferencesActivity.mShowIntegratedSpectra != 0)
						{
							processIntegratedSpectraHistory(startIdx, endIdx);
						}
						
						float[] spectrumf = null;
						if(mSpectrumMethod == 0)
						{
							spectrumf = mSpectrumFlt;
						}
						int[] spectrumQuant = null;
						if(mSpectrumMethod != 0)
						{
							spectrumQuant = mSpectrumQuant;
						}

						// Octave types add the band array as the column; others add the float or
						// quantized bin spectrum.
						if(PreferencesActivity.mShowSpectrogram != 0 && mRecordingDesc.mSpectrogram != null)
						{
							if(PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_POWER||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB)
								mRecordingDesc.mSpectrogram.addSpectrum(mOctaveBands,null);
							else
								mRecordingDesc.mSpectrogram.addSpectrum(spectrumf,spectrumQuant);
						}
						else
						{
							break;
						}
					}
				}
			}
		}
		// Half transforms not computed still advance the spectrogram, and the overlap is marked
		// stale. Example: 8 half transforms with a limit of 5 skip 3 columns.
		if(mRecordingDesc.mSpectrogram != null && mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer != mBufferHalfTransforms)
		{
			mRecordingDesc.mSpectrogram.skipSpectra(mBufferHalfTransforms-mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer);
			mOverlapHalfFrameDirty = true;
		}
		// Brightness help waits until more than five spectra exist.
		if(mRecordingDesc.mSpectrogram!=null && mRecordingDesc.mSpectrogram.getNextSpectrumPos()>5)
		{
			showOccasionalHelpMessages(startIdx,endIdx);
		}
	}
	private void processSingleSpectrumPostRecording(int spectrumIdx)
	{
		// Rebuilds column spectrumIdx from the stored recording, using half frames spectrumIdx-1
		// and spectrumIdx. Example: column 3 with 512 half frames uses samples 1024 to 2047.
		int transformFrames = mTransformHalfFrames*2;
		int numBins = getNumSpectrumBins();
		int indexBaseOffset = mFFTMethod!=FFT_Method.NUMERICAL_RECIPES?0:1;//Numerical Recipes arrays are indexed from 1
		//This is an interval specifing which (single-sided) portion of the spectrum we wish to show.
		int startIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramStartBin>0?PreferencesActivity.mSpectrogramStartBin*2:2);
		int endIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramEndBin<numBins-1?PreferencesActivity.mSpectrogramEndBin*2:((numBins-2)*2));
		
		//Only single-precision 16-bit samples are processed
		if(PreferencesActivity.mDoublePrecisionFloats == 0)
		{
			if(PreferencesActivity.mSampleBytes == 2)
			{
				short[] recording = mRecordingDesc.mRecordingSrt;
				float[] procBuf = mProcessingAudioBufferFlt;
				int transformHalfFrames = mTransformHalfFrames;
				int idx1 = indexBaseOffset;
				// Column 0 has no earlier half frame, so its first half is zeros.
				int idx2 = spectrumIdx*transformHalfFrames-transformHalfFrames;
				if(idx2 < 0)
				{
					//No preceding half frame exists, so the first half is padded with zeros
					for(int i=0; i<transformHalfFrames; i++, idx1++)
					{
						procBuf[idx1] = 0.0f;
					}
					idx2 = 0;
					for(int i=0; i<transformHalfFrames; i++, idx1++, idx2++)
					{
						procBuf[idx1] = recording[idx2];
					}
				}
				else
				{
					for(int i=0; i<transformFrames; i++, idx1++, idx2++)
					{
						procBuf[idx1] = recording[idx2];
					}
				}
				
				if(PreferencesActivity.mSubtractMeanSignal != 0)
				{
					float mean = 0.0f;
					for(int t=0; t<transformFrames; t++, idx1++)
					{
						mean += procBuf[t];
					}
					mean /= transformFrames;
					for(int t=0; t<transformFrames; t++, idx1++)
					{
						procBuf[t] -= mean;
					}
				}
				
				float[] window = mWindowFtn.getWindowFtnf();
				if(window != null)
				{
					for(int idx_=indexBaseOffset,i=0; i<transformFrames; i++,idx_++)
					{
						procBuf[idx_] *= window[i];
					}
				}

				if(mFFTMethod == FFT_Method.NUMERICAL_RECIPES)
				{
					mFFT2f.complexFFT(procBuf, true);
					mFFT2f.finishRealFFT(procBuf);
				}
				else if(mFFTMethod == FFT_Method.JTRANSFORMS)
				{
					mFFTf.realForward(procBuf);
				}
				// Same pipeline as live recording, but the column is written at its own position
				// rather than appended.
				generateSpectrum(transformFrames, numBins, indexBaseOffset, startIdx, endIdx, procBuf);
				if(PreferencesActivity.mShowBeats != 0)
				{
					processBeatCounter(startIdx, endIdx);
				}
				if(PreferencesActivity.mShowIntegratedSpectra != 0)
				{
					processIntegratedSpectraHistory(startIdx, endIdx);
				}
				
				float[] spectrumf = null;
				if(mSpectrumMethod == 0)
				{
					spectrumf = mSpectrumFlt;
				}
				int[] spectrumQuant = null;
				if(mSpectrumMethod != 0)
				{
					spectrumQuant = mSpectrumQuant;
				}

				if(PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_POWER||PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB)
					mRecordingDesc.mSpectrogram.addSpectrumAtPos(mOctaveBands,null,spectrumIdx);
				else
					mRecordingDesc.mSpectrogram.addSpectrumAtPos(spectrumf,spectrumQuant,spectrumIdx);
			}
		}
	}
	
	public boolean allocateSpectrogramForFileRead(short numChannels, int sampleRate, short sampleBytes, byte[] audioBufferByt, short[] audioBufferSrt)
	{
		// Sizes the spectrogram from the file's sample count, derives the spectrum spacing from
		// the file's sample rate, and allocates beat and integrated histories before the buffers.
		mRecordingNumFrames = audioBufferSrt.length/numChannels;
		int recordingBufferNumHalfTransforms = mRecordingNumFrames/(mTransformHalfFrames*PreferencesActivity.mNumChannels);
		int spectrogramWidth = recordingBufferNumHalfTransforms;
		Spectrogram spectrogram = null;

		try
		{
			spectrogram = new Spectrogram(mOwner,this,getNumSpectrogramBins(),spectrogramWidth,getNumSpectrogramBins());
			mHalfTransformDurationSecs = (double)mTransformHalfFrames / sampleRate;
			allocateBeatAndIntegratedSpectraHistories();
		}
		catch(OutOfMemoryError e)
		{
			mLogger.v(0,"setRecordingDesc","OUT OF MEMORY");
			// Out of memory leaves the current descriptor unchanged and returns false.
			return false;
		}
		setupBuffers();
		spectrogram.initPostRecording();
		// The file's samples replace the whole descriptor, including its spectrogram.
		mRecordingDesc = new RecordingDesc(spectrogram,numChannels,sampleRate,sampleBytes,audioBufferByt,audioBufferSrt);
		
		return true;
	}
	public void finishPostRead()
	{
		// Switches to paused display, hides the splash screen on the UI thread, and starts
		// computing the file's spectra.
		if(mPlayBack != null) mPlayBack.rewindRecording();
		mMainView.setNextDrawMode(MainView.NextDrawMode.PAUSED);
		mOwner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mMainView.hideSplashScreen();
				mMainView.invalidateCarefully();
			}
		});
		mOwner.notifyPlaybackCompleted();	// enables play and rewind for what was read
		generateRemainingSpectra(false);
	}
	public synchronized void generateRemainingSpectra(boolean releaseLock)
	{
		// Synchronized, so only one caller at a time can stop, unlock and restart the spectrum
		// thread.
		mLogger.v(1,"generateRemainingSpectra",releaseLock+" "+mNumFTThreadLocks);
		// Any running thread is joined first, so at most one spectrum thread exists.
		killFTThread(false);
		if(releaseLock) mNumFTThreadLocks--;
		// While an edit operation holds a lock, the thread is not restarted; the matching
		// generateRemainingSpectra(true) starts it.
		if(mNumFTThreadLocks > 0)
		{
			Logger.indent(-1);
			return;
		}

		mFTThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mLogger.v(1,"generateRemainingSpectra:run"," ");
					while(true)
					{
						// Repeats until every column is computed or a stop is requested; it also
						// exits if the spectrogram or the panel width is missing.
						Spectrogram spectrogram = mRecordingDesc.mSpectrogram;
						if(spectrogram == null) break;
						int width = spectrogram.getWidth();
						Rect spectrogramBounds = mMainView.getSpectrogramBounds();
						int panelWidth = spectrogramBounds.right-spectrogramBounds.left;
						if(panelWidth == 0) break;
						Spectrogram.generateSpectraLookupTable(spectrogram.getInvGain(0),mBaseFrequencyNumBins);
						int numPanelsToDraw = mMainView.getNumPanelsToDraw();
						// Off-screen columns redraw the progress bar only every slice-th spectrum.
						// Example: 2000 columns in a 480-pixel panel give a slice of 4.
						int slice = width/panelWidth;
						mLogger.v(0,"generateRemainingSpectra","starting for loop: "+width+"  "+panelWidth+"  "+numPanelsToDraw+"  "+mMainView.getFractionSpectrogramCalculatedBounds());
						int result = spectrogram.getNextDirtySpectrumPos(0);
						int count = 0;
						double rate = -1;
						long t1 = Calendar.getInstance().getTimeInMillis();
						while(result>=0 && result<width)
						{
							// Each dirty column gets the current gain or maximum dB before it is
							// recomputed.
							spectrogram.updateGainOrMaxDB(result,mBaseFrequencyNumBins);
							processSingleSpectrumPostRecording(result);
							int pos = spectrogram.getScrollPos();
							boolean foreground = mOwner.getAppIsInForeground();
							if(foreground)
							{
								// Columns outside the visible panels only update the progress
								// region; visible ones redraw the whole view.
								if(result<pos||result>=panelWidth*numPanelsToDraw+pos)
								{
									if(count%slice == 0)
									{
										mOwner.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												mMainView.invalidateCarefully(mMainView.getFractionSpectrogramCalculatedBounds());
											}
										});
									}
								}
								else
								{
									mOwner.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mMainView.invalidateCarefully();
										}
									});
								}
							}
							if(mKillFTThread) break;
							//Continue the search from the current scroll position
							result = spectrogram.getNextDirtySpectrumPos(pos+1);
							// The search continues after the scroll position, so visible columns
							// are done first, and wraps to 0 when it reaches the end.
							if(result==width) result = spectrogram.getNextDirtySpectrumPos(0);
							count++;
							if(count%100==0)
							{
								long t2 = Calendar.getInstance().getTimeInMillis();
								long t = t2-t1;
								t1 = t2;
								// Throughput in spectra per second, measured over each 100
								// spectra.
								rate = 100.0/(t/1000.0f);
							}

							//Throttle the calculation while the app is in the background
							if(!foreground)
							{
								// In the background each spectrum is followed by a pause of 10
								// over the measured rate, at least 1 ms. Example: 500 per second
								// gives 20 ms; before the first measurement the pause is 50 ms.
								double waitSecs = 1.0/(rate>0.0?(rate/10.0):20.0);
								long waitMills = (long)(waitSecs*1000.0);
								if(waitMills<1) waitMills = 1;
								Thread.sleep(waitMills);
							}
						}
						if(mKillFTThread || spectrogram.getFractionSpectrogramCalculated()>=1.0)
						{
							break;
						}
					}
				}
				catch(Exception e){}
				try
				{
					// A final progress redraw runs whether the loop finished or was stopped.
					mOwner.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mMainView.invalidateCarefully(mMainView.getFractionSpectrogramCalculatedBounds());
						}
					});
				}
				catch(Exception e) {}
				try
				{
					mLogger.v(0,"generating spectrogram","done");
					// Clears the stop flag and its own reference, so a later killFTThread has
					// nothing to join.
					mKillFTThread = false;
					mFTThread = null;
					Logger.indent(-1);
				}
				catch(Exception e) {}
			}
		});
		mFTThread.start();
		Logger.indent(-1);
	}
	public void killFTThread(boolean stayDeadUntilUnlocked)
	{
		// Requests a stop and waits for the thread to end. This must not run on the spectrum
		// thread itself, since a thread joining itself never returns.
		if(mFTThread != null)
		{
			mKillFTThread = true;
			try{mFTThread.join();}catch(Exception e){}
		}
		// Passing true also adds a lock, which keeps generateRemainingSpectra from restarting
		// until a matching generateRemainingSpectra(true).
		if(stayDeadUntilUnlocked)
			mNumFTThreadLocks++;
	}
}
