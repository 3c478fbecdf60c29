package com.valdario.android.wildspectramobilelite;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.widget.Toast;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Recording{
	public static final boolean DEBUG_BUFFER = false;
	public static final int DEBUG_GENERATE_ARTIFICIAL_SIGNAL = 0;

	public float[] mDebugBuffer = new float[2002+20+26];
	public int mDebugBufferPos = 0;
	public float[] mDebugBuffer2 = new float[2048];
	public int mDebugBufferPos2 = 0;
	
	public boolean mOpenCmdReceived = false;

	private short[][] mArtificialSignals = null;
	private int[] mArtificialSignalIndices = null;
	private double mArtificialClickBeatRate = 6.0;
	private int mFirstSampleOfNextChunk = 0;
	private double mSampleOfNextClick = 0.0;
	private double mSamplesBetweenClicks = 0.0;
	private boolean mRecordingFinishedAndSettled = true;
	private Recording mSelf = this;
	private Logger mLogger = new Logger("Rec");
	private MainActivity mOwner = null;
	private MainView mMainView = null;
	private PlayBack mPlayBack = null;
	private Thread mFTThread = null;
	private boolean mKillFTThread = false;
	private int mNumFTThreadLocks = 0;
	/**
	 * These start from the preferences at construction time and are recomputed in init.
	 */
	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames/2;
	private int mTransformBytes = PreferencesActivity.mTransformFrames*PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes;
	private int mTransformHalfBytes = mTransformBytes/2;
	private double mHalfTransformDurationSecs = 0.0;
	private double mRecordingDurationSecs = 0.0;
	private int mBufferBytes = 0;
	private int mBufferFrames = 0;
	private int mBufferHalfTransforms = 0;
	private int mRecordingBufferNumHalfTransforms = 0;
	private long mBufferTimeMS = 0L;
	private MaxSpectraCalcedPerBufferRecord mActiveMaxSpectraCalcedPerBufferRecord = null;
	private List<MaxSpectraCalcedPerBufferRecord> mMaxSpectraCalcedPerBufferCache = new ArrayList<>();
	private int[] mMaxSpectraCalcedPerBufferHistory = new int[10];
	private AudioRecord mAudioRecord = null;
	private byte[] mOverlapHalfFrameByt = null;
	private short[] mOverlapHalfFrameSrt = null;
	private float[] mOverlapHalfFrameFlt = null;
	private boolean mOverlapHalfFrameDirty = true;
	private byte[] mReceivedAudioBufferByt = null;
	private short[] mReceivedAudioBufferSrt = null;
	private float[] mProcessingAudioBufferFlt = null;
	private RecordingDesc mRecordingDesc = new RecordingDesc(null, (short)PreferencesActivity.mNumChannels, PreferencesActivity.mSampleRate, (short)PreferencesActivity.mSampleBytes, null, null);
	private int mRecordingNumFrames = 0;
	private int mRecordingStartPos = 0;
	private int mRecordingEndPos = 0;
	private boolean mLooped = false;
	private float[] mBufferForPlottingFlt = null;
	private float mLevelDB = 0.0F;
	private int mNumSpectraInHistory = 0;
	private float[] mTotalSpectraFValueHistoryExtended = null;
	private int[] mTotalSpectraQuantValueHistoryExtended = null;
	private float[] mTotalSpectraFValueHistoryBrief = null;
	private int[] mTotalSpectraQuantValueHistoryBrief = null;
	private int mTotalSpectraValueHistoryBriefNextPos = 0;
	private int mTotalSpectraValueHistoryExtendedNextPos = 0;
	private float mMeanTotalSpectraValueExtended = 0.0F;
	private float mMeanTotalSpectraValueBrief = 0.0F;
	private float mBeatDetectionThreshold = 1.5F;
	private boolean mWaitingForNextBeatToStart = true;
	private Beat mBeatStatus = Beat.DEFAULT;
	private int mTimeOfLastBeatStart = 0;
	private int mTimeOfLastBeatEnd = 0;
	private int mTimeOfLastBeatThresholdToast = 0;
	private int[] mBeatStartTransformIndices = null;
	private int mBeatStartTransformIndicesNextPos = 0;
	private int[] mNumBeatsSincePrevBeatHistory = null;
	private final int maxBeatRate = 20;
	/**
	 * These are the beat-rate window lengths in seconds. Index i here lines up with index i of
	 * mBeatHistoryFull, mBeatsPerSec and mBeatErrorSecsPerDay.
	 */
	private final int[] mBeatsRateHistoryLenSecs = {60, 20, 5};
	private boolean[] mBeatHistoryFull = new boolean[3];
	private double[] mBeatsPerSec = new double[3];
	private double[] mBeatErrorSecsPerDay = new double[3];
	private String[] mBeatsDebugStrs = {"", "", "", "", "", "", ""};
	private double[] mIntegratedSpectraHistory = null;
	private int mIntegratedSpectraHistoryTimeScale = 1;
	private boolean mMarkBeatInIntegratedSpectra = false;
	private long mTimeOfLastRedrawMS = 0L;
	private long mTimeOfLastSpectraBrightnessToast = 0L;
	private final FFT_Method mFFTMethod = FFT_Method.JTRANSFORMS;
	private DoubleFFT_1D mFFT = null;
	private FloatFFT_1D mFFTf = null;
	private FFT_B_dbl mFFT2 = null;
	private FFT_B_flt mFFT2f = null;
	private WindowFtn mWindowFtn = null;
	private float[] mSpectrumFlt = null;
	private int[] mSpectrumQuant = null;
	private int[] mOctaveBandSpectralBinEdges = null;
	private List<float[]> mOctaveBandPrimaries = null;
	private float[] mOctaveBands = null;
	private int mBaseFrequencyNumBins = 0;
	private int mPendingGainChange = 0;
	private boolean[] mNonWeakSpectraHistory = new boolean[6];
	private boolean[] mNonStrongSpectraHistory = new boolean[6];
	private int mLastOpIdx = -1;
	private String mLastOpDesc = "Repeat Last Operation";
	private int mOpSetGainOrMaxDBLastVal = 0;
	private double mOpAmplifyLastVal = 1.0;



	public Recording(MainActivity owner){
		mOwner = owner;
	}




	public float getLevel(){
		return mLevelDB;
	}
	
	
	
	/**
	 * These getters return the live internal arrays, so callers see later updates and must not
	 * write to them.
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
	 * The upper and lower values form a hysteresis band around the long-term mean. With threshold
	 * 1.5 they are 1.5x and about 0.816x the mean.
	 */
	public double getUpperBeatDetectionValue(){
		return mMeanTotalSpectraValueExtended *mBeatDetectionThreshold;
	}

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
	 * A real transform of N frames yields N/2+1 bins, from DC up to Nyquist. For example, 1024
	 * frames gives 513 bins.
	 */
	public int getNumSpectrumBins(){
		return mTransformHalfFrames+1;
	}
	/**
	 * This prefers the computed band array. Otherwise it builds the band edge specs lazily and
	 * counts those.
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
	 * The three octave-band spectrum types plot one row per band. All other types plot one row per
	 * FFT bin.
	 */
	public int getNumSpectrogramBins(){
		return PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE||
			PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_POWER||
				PreferencesActivity.mSpectrumType==SPECTRUM_TYPE_OCTAVE_BANDS_DB?
					getNumOctaveBands():getNumSpectrumBins();
	}


	//Smallest whole number of half transforms that holds at least minBufferBytes.
	public int getNumBufferBytes(int minBufferBytes){
		int bufferBytes = 0;
		while(bufferBytes<minBufferBytes)bufferBytes += mTransformHalfBytes;
		return bufferBytes;
	}




	public double getRecordingDurationSecs(){return mRecordingDurationSecs;}




	public int getRecordingLength(){
		// With a spectrogram, the length is the trimmed span of spectra times half a transform of
		// frames. For example, trim [10, 110] with 513 bins gives 100*512 = 51200 frames.
		return mRecordingDesc.mSpectrogram==null?mRecordingEndPos-mRecordingStartPos:
			mRecordingDesc.mSpectrogram.getTrim()[1]*(getNumSpectrumBins()-1)-mRecordingDesc.mSpectrogram.getTrim()[0]*(getNumSpectrumBins()-1);
	}




	public double getFractionRecordingFilled(){
		// Once the recording buffer has wrapped, it counts as completely full.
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
		// A float plotting buffer exists only in single-precision mode. Otherwise it stays null.
		if(PreferencesActivity.mDoublePrecisionFloats!=0)mBufferForPlottingFlt = null;
		else mBufferForPlottingFlt = new float[waveformPlotWidth];
	}




	private boolean init(Context context){
		mLogger.v(1, "init", " ");
		int channelConfiguration;
		int audioEncoding;
		if(PreferencesActivity.mNumChannels==1)channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		if(PreferencesActivity.mSampleBytes==1)audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
		else audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int minBufferBytes = AudioRecord.getMinBufferSize(PreferencesActivity.mSampleRate, channelConfiguration, audioEncoding);
		// AudioRecord.getMinBufferSize returns a negative error code when the rate, channel and
		// encoding combination is unsupported.
		if(minBufferBytes>=0){
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(info);
			mLogger.v(0, "Memory Info 1", "availMem: "+info.availMem+"B, "+Math.round(info.availMem/1000.0F)+"KB, "+Math.round(info.availMem/1000000.0F)+"MB");
			mLogger.v(0, "Memory Info 1", "threshold/lowMemory: "+info.threshold+"  "+info.lowMemory);

			// These are recomputed here because the preferences may have changed since the field
			// initialisers ran at construction.
			mTransformHalfFrames = PreferencesActivity.mTransformFrames/2;
			mTransformBytes = PreferencesActivity.mTransformFrames*PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes;
			mTransformHalfBytes = mTransformBytes/2;
			// Rounds the platform minimum up to whole half transforms. For example, 1024 transform
			// frames, mono, 16-bit gives 1024 half-transform bytes, so a 3000-byte minimum becomes
			// 3072.
			mBufferBytes = getNumBufferBytes(minBufferBytes);
			// A frame is one sample for every channel. For example, 3072 bytes of stereo 16-bit
			// audio is 768 frames.
			mBufferFrames = mBufferBytes/(PreferencesActivity.mNumChannels*PreferencesActivity.mSampleBytes);
			// This division is exact because mBufferBytes is always a multiple of
			// mTransformHalfBytes.
			mBufferHalfTransforms = mBufferBytes/mTransformHalfBytes;
			// Truncates to whole milliseconds. For example, 768 frames at 44100 Hz is 17.4 ms,
			// stored as 17.
			mBufferTimeMS = (int)((float)mBufferFrames/(float)PreferencesActivity.mSampleRate*1000.0F);
			mActiveMaxSpectraCalcedPerBufferRecord = null;
			// Looks for an exact match on rate, sample size and transform size first. Failing
			// that, it takes a record with the same rate. Failing both, it adds a fresh record.
			for(MaxSpectraCalcedPerBufferRecord rec: mMaxSpectraCalcedPerBufferCache){
				if(rec.equals(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames)){
					mActiveMaxSpectraCalcedPerBufferRecord = rec;
					mLogger.v(0, "init", "Found perfect max-spectra-calced-per-buffer from previous session.");
					break;
				}
			}
			if(mActiveMaxSpectraCalcedPerBufferRecord==null)
				for(MaxSpectraCalcedPerBufferRecord rec: mMaxSpectraCalcedPerBufferCache) if(rec.almostEquals(PreferencesActivity.mSampleRate)){
					// The inherited value is capped at this buffer's half-transform count, since a
					// buffer holds no more spectra than that. The break right after add() ends the
					// for-each loop, so the list is not modified while iterating. The new exact
					// record is found directly on the next init with these settings.
					mMaxSpectraCalcedPerBufferCache.add(mActiveMaxSpectraCalcedPerBufferRecord = new MaxSpectraCalcedPerBufferRecord(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames, Math.min(mBufferHalfTransforms, rec.mMaxSpectraCalcedPerBuffer)));
					mLogger.v(0, "init", "Found similar max-spectra-calced-per-buffer from previous session.");
					break;
				}
			if(mActiveMaxSpectraCalcedPerBufferRecord==null){
				mLogger.v(0, "init", "Did not find max-spectra-calced-per-buffer from previous session.");
				mMaxSpectraCalcedPerBufferCache.add(mActiveMaxSpectraCalcedPerBufferRecord = new MaxSpectraCalcedPerBufferRecord(PreferencesActivity.mSampleRate, PreferencesActivity.mSampleBytes, PreferencesActivity.mTransformFrames, mBufferHalfTransforms));
			}
			// When beats are shown, every half transform in a buffer is analysed, overriding the
			// cached limit.
			if(PreferencesActivity.mShowBeats!=0)mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer = mBufferHalfTransforms;
			mLogger.v(0, "Num Channels", PreferencesActivity.mNumChannels+" ");
			mLogger.v(0, "Sample Rate", PreferencesActivity.mSampleRate+" ");
			mLogger.v(0, "Sample Bits", PreferencesActivity.mSampleBytes*8+" ");
			mLogger.v(0, "Buffer Bytes", mBufferBytes+" ");
			mLogger.v(0, "Buffer Half Transforms", mBufferHalfTransforms+" ");
			mLogger.v(0, "Buffer Time ms", mBufferTimeMS+" ");
			// If buffer setup fails, this returns before any AudioRecord is created.
			if(!setupBuffers())return false;
			mAudioRecord = new AudioRecord(PreferencesActivity.mSource, PreferencesActivity.mSampleRate, channelConfiguration, audioEncoding, mBufferBytes);
			// Any previous recording and spectrogram is discarded, so a successful init always
			// starts an empty recording.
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
			// On failure, mAudioRecord is left null and the user is asked to change preferences.
			mLogger.v(0, "AudioRecord.getMinBufferSize", "Error: "+minBufferBytes);
			mAudioRecord = null;
			Toast.makeText(context, context.getString(R.string.hardwareDoesNotSupportSettings)+" (Change preferences)", Toast.LENGTH_LONG).show();
			return false;
		}
	}




	/**
	 * Types 3 to 5 use octave bands. getNumSpectrogramBins tests these values.
	 */
	public static final int SPECTRUM_TYPE_AMPLITUDE = 0;
	public static final int SPECTRUM_TYPE_POWER = 1;
	public static final int SPECTRUM_TYPE_DB = 2;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE = 3;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_POWER = 4;
	public static final int SPECTRUM_TYPE_OCTAVE_BANDS_DB = 5;
	public int mSpectrumMethod = 0;
	/**
	 * The entries are indexed by the mOpIdx constants below, so both arrays must keep that order.
	 */
	public static final String[] mOperationNamesAmpPower = {"Repeat Last Operation", "Trim", "Set Gain...", "(De)Amplify..."};
	public static final String[] mOperationNamesdB = {"Repeat Last Operation", "Trim", "Set Max dB...", "(De)Amplify..."};
	public static final int mOpIdxRepeatLastOp = 0;
	public static final int mOpIdxTrim = 1;
	public static final int mOpIdxSetGainOrMaxDB = 2;
	public static final int mOpIdxAmplify = 3;





	public enum Beat{
		DEFAULT,
		START,
		END
	}
	private enum FFT_Method{
		MEAP_SOFT,
		NUMERICAL_RECIPES,
		JTRANSFORMS
	}
	public static class MaxSpectraCalcedPerBufferRecord{
		public MaxSpectraCalcedPerBufferRecord(int sr, int sb, int ts, int mscpb){mSampleRate = sr; mSampleBytes = sb; mTransformSize = ts; mMaxSpectraCalcedPerBuffer = mscpb;}
		/**
		 * This is an overload taking three ints, not Object.equals, so collections and other
		 * callers using equals(Object) do not use it.
		 */
		public boolean equals(int sampleRate, int sampleBytes, int transformSize){return sampleRate==mSampleRate&&sampleBytes==mSampleBytes&&transformSize==mTransformSize;}
		public boolean almostEquals(int sampleRate){return sampleRate==mSampleRate;}
		int mSampleRate = 0;
		int mSampleBytes = 0;
		int mTransformSize = 0;
		int mMaxSpectraCalcedPerBuffer = 0;
	};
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



}
