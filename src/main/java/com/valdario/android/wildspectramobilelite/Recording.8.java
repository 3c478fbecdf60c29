package com.valdario.android.wildspectramobilelite;

import android.graphics.Rect;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;
import java.util.Calendar;

public class Recording
{
	public static enum Beat
	{
		DEFAULT,START,END;
	}

	private static enum FFT_Method
	{
		MEAP_SOFT,NUMERICAL_RECIPES,JTRANSFORMS;
	}
	public int mSpectrumMethod = 0;
	private Logger mLogger = new Logger("Rec");
	private MainActivity mOwner = null;
	private MainView mMainView = null;
	private PlayBack mPlayBack = null;
	private Thread mFTThread = null;
	private boolean mKillFTThread = false;
	private int mNumFTThreadLocks = 0;
	private int mTransformHalfFrames = PreferencesActivity.mTransformFrames/2;
	private double mHalfTransformDurationSecs = 0.0;
	private int mBufferHalfTransforms = 0;
	private MaxSpectraCalcedPerBufferRecord mActiveMaxSpectraCalcedPerBufferRecord = null;
	private float[] mOverlapHalfFrameFlt = null;
	private boolean mOverlapHalfFrameDirty = true;
	private short[] mReceivedAudioBufferSrt = null;
	private float[] mProcessingAudioBufferFlt = null;
	private RecordingDesc mRecordingDesc = new RecordingDesc(null,(short)PreferencesActivity.mNumChannels,PreferencesActivity.mSampleRate,(short)PreferencesActivity.mSampleBytes,null,null);
	private int mRecordingNumFrames = 0;
	private final FFT_Method mFFTMethod;
	private FloatFFT_1D mFFTf;
	private FFT_B_flt mFFT2f;
	private WindowFtn mWindowFtn;
	private float[] mSpectrumFlt;
	private int[] mSpectrumQuant;
	private float[] mOctaveBands;
	private int mBaseFrequencyNumBins;
	private int mPendingGainChange;

	
	private void processSpectra()
	{
		// A pending gain change is applied before any transform, so every spectrum in this buffer
		// uses the same gain and lookup table.
		if(mPendingGainChange != 0)
		{
			PreferencesActivity.changeGain(mPendingGainChange);
			mMainView.setupIntensityLegend();
			if(mRecordingDesc.mSpectrogram != null)
			{
				// Spectrum types 2 and 5 scale by max dB, the others by inverse gain.
				mRecordingDesc.mSpectrogram.changeGainWhileRecording(PreferencesActivity.mSpectrumType==2||PreferencesActivity.mSpectrumType==5?PreferencesActivity.mMaxDB:PreferencesActivity.mInvGain);
			}
			Spectrogram.generateSpectraLookupTable(PreferencesActivity.mSpectrumType==2||PreferencesActivity.mSpectrumType==5?PreferencesActivity.mMaxDB:PreferencesActivity.mInvGain,mBaseFrequencyNumBins);
			mPendingGainChange = 0;
		}

		int transformFrames = PreferencesActivity.mTransformFrames;
		int numBins = getNumSpectrumBins();
		int indexBaseOffset = mFFTMethod!=FFT_Method.NUMERICAL_RECIPES?0:1;//Numerical Recipes arrays are indexed from 1
		//This is an interval specifing which (single-sided) portion of the spectrum we wish to show.
		int startIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramStartBin>0?PreferencesActivity.mSpectrogramStartBin*2:2);
		int endIdx = indexBaseOffset + (PreferencesActivity.mSpectrogramEndBin<numBins-1?PreferencesActivity.mSpectrogramEndBin*2:((numBins-2)*2));
		
		int spectrumStride = (int)Math.round(1.0/PreferencesActivity.mMaxFrameRate/mHalfTransformDurationSecs);
		
		//Only single-precision 16-bit samples are processed
		if(PreferencesActivity.mDoublePrecisionFloats == 0)
		{
			if(PreferencesActivity.mSampleBytes == 2)
			{
				int maxSpectraCalcedPerBuffer = mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer;
				float[] overlap = mOverlapHalfFrameFlt;
				short[] recBuf = mReceivedAudioBufferSrt;
				float[] procBuf = mProcessingAudioBufferFlt;
				int transformHalfFrames = mTransformHalfFrames;
				for(int transform=0; transform<maxSpectraCalcedPerBuffer; transform++)
				{
					// With the spectrogram hidden, transform 0 is passed over and the break below
					// stops after one transform. Beats and integrated spectra are then updated
					// once per buffer.
					if(PreferencesActivity.mShowSpectrogram != 0 || transform != 0)
					{
						// With no valid preceding half frame, this buffer's half frame is only
						// stored as the next overlap. A skipped column is recorded so spectrogram
						// positions stay aligned with time.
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
						// Each transform joins the previous half frame (overlap) with the next
						// half frame of this buffer, read from recBuf[transform*half]. With half =
						// 512, transform 2 pairs the overlap with samples 1024..1535.
						int idx1 = indexBaseOffset;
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
						// The new half frame is saved before windowing and the in-place FFT, so
						// the next transform overlaps with raw samples.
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

						if(PreferencesActivity.mShowSpectrogram != 0 && mRecordingDesc.mSpectrogram != null)
						{
							// Types 3, 4 and 5 store octave bands instead of per-bin spectra.
							if(PreferencesActivity.mSpectrumType==3||PreferencesActivity.mSpectrumType==4||PreferencesActivity.mSpectrumType==5)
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
		// Half transforms beyond the per-buffer maximum are skipped so columns still advance with
		// time. The overlap no longer holds the half frame just before the next buffer, so it is
		// marked dirty.
		if(mRecordingDesc.mSpectrogram != null && mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer != mBufferHalfTransforms)
		{
			mRecordingDesc.mSpectrogram.skipSpectra(mBufferHalfTransforms-mActiveMaxSpectraCalcedPerBufferRecord.mMaxSpectraCalcedPerBuffer);
			mOverlapHalfFrameDirty = true;
		}
		if(mRecordingDesc.mSpectrogram!=null && mRecordingDesc.mSpectrogram.getNextSpectrumPos()>5)
		{
			showOccasionalHelpMessages(startIdx,endIdx);
		}
	}
	/**
	 * Recomputes one spectrogram column from the stored recording and writes it at that column's
	 * position.
	 */
	private void processSingleSpectrumPostRecording(int spectrumIdx)
	{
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
				// Column i covers samples (i-1)*half to (i+1)*half, as in live processing. With
				// half = 512, column 3 reads samples 1024..2047.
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

				if(PreferencesActivity.mSpectrumType==3||PreferencesActivity.mSpectrumType==4||PreferencesActivity.mSpectrumType==5)
					mRecordingDesc.mSpectrogram.addSpectrumAtPos(mOctaveBands,null,spectrumIdx);
				else
					mRecordingDesc.mSpectrogram.addSpectrumAtPos(spectrumf,spectrumQuant,spectrumIdx);
			}
		}
	}
	
	public boolean allocateSpectrogramForFileRead(short numChannels, int sampleRate, short sampleBytes, byte[] audioBufferByt, short[] audioBufferSrt)
	{
		mRecordingNumFrames = audioBufferSrt.length/numChannels;
		int recordingBufferNumHalfTransforms = mRecordingNumFrames/(mTransformHalfFrames*PreferencesActivity.mNumChannels);
		int spectrogramWidth = recordingBufferNumHalfTransforms;
		Spectrogram spectrogram = null;

		try
		{
			// On OutOfMemoryError the current recording description is kept and false is returned.
			spectrogram = new Spectrogram(mOwner,this,getNumSpectrogramBins(),spectrogramWidth,getNumSpectrogramBins());
		}
		catch(OutOfMemoryError e)
		{
			mLogger.v(0,"setRecordingDesc","OUT OF MEMORY");
			return false;
		}
		setupBuffers();
		spectrogram.initPostRecording();
		mRecordingDesc = new RecordingDesc(spectrogram,numChannels,sampleRate,sampleBytes,audioBufferByt,audioBufferSrt);
		
		return true;
	}
	/**
	 * UI changes are posted to the UI thread, and background spectrum generation starts
	 * afterwards.
	 */
	public void finishPostRead()
	{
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
		generateRemainingSpectra(false);
	}
	/**
	 * Synchronized so that lock counting and thread replacement do not interleave. Any running
	 * thread is stopped and joined first. A new thread starts only once every killFTThread(true)
	 * has been matched by a call with releaseLock true.
	 */
	public synchronized void generateRemainingSpectra(boolean releaseLock)
	{
		mLogger.v(1,"generateRemainingSpectra",releaseLock+" "+mNumFTThreadLocks);
		killFTThread(false);
		if(releaseLock) mNumFTThreadLocks--;
		if(mNumFTThreadLocks > 0)
		{
			// Both exits undo the logger indentation.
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
						Spectrogram spectrogram = mRecordingDesc.mSpectrogram;
						if(spectrogram == null) break;
						int width = spectrogram.getWidth();
						Rect spectrogramBounds = mMainView.getSpectrogramBounds();
						int context = spectrogramBounds.right-spectrogramBounds.left;
						// A zero-width view leaves nothing to size progress redraws against, so
						// generation stops.
						if(context == 0) break;
						Spectrogram.generateSpectraLookupTable(spectrogram.getInvGain(0),mBaseFrequencyNumBins);
						int numPanelsToDraw = mMainView.getNumPanelsToDraw();
						int slice = width/context;
						mLogger.v(0,"generateRemainingSpectra","starting for loop: "+width+"  "+context+"  "+numPanelsToDraw+"  "+mMainView.getFractionSpectrogramCalculatedBounds());
						int result = spectrogram.getNextDirtySpectrumPos(0);
						int count = 0;
						double rate = -1;
						long t1 = Calendar.getInstance().getTimeInMillis();
						while(result>=0 && result<width)
						{
							spectrogram.updateGainOrMaxDB(result,mBaseFrequencyNumBins);
							processSingleSpectrumPostRecording(result);
							int pos = spectrogram.getScrollPos();
							boolean foreground = mOwner.getAppIsInForeground();
							if(foreground)
							{
								// Columns outside the visible panels only refresh the progress
								// area, once every slice spectra. Visible columns force a full
								// redraw.
								if(result<pos||result>=context*numPanelsToDraw+pos)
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
							if(result==width) result = spectrogram.getNextDirtySpectrumPos(0);
							count++;
							// The rate is measured over each 100 spectra. For example, 100 spectra
							// in 500 ms gives 200 per second.
							if(count%100==0)
							{
								long t2 = Calendar.getInstance().getTimeInMillis();
								long t = t2-t1;
								t1 = t2;
								rate = 100.0/(t/1000.0f);
							}

							//Throttle the calculation while the app is in the background
							if(!foreground)
							{
								// In the background the thread runs at a tenth of the measured
								// rate, or at 20 per second before any measurement. For example, a
								// rate of 200 gives 20 per second and a 50 ms sleep.
								double waitSecs = 1.0/(rate>0.0?(rate/10.0):20.0);
								long waitMills = (long)(waitSecs*1000.0);
								if(waitMills<1) waitMills = 1;
								Thread.sleep(waitMills);
							}
						}
						// The outer loop repeats because columns can become dirty again while it
						// runs. It ends when killed or fully calculated.
						if(mKillFTThread || spectrogram.getFractionSpectrogramCalculated()>=1.0)
						{
							break;
						}
					}
				}
				catch(Exception e){}
				try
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
				catch(Exception e) {}
				try
				{
					mLogger.v(0,"generating spectrogram","done");
					// The kill flag is cleared so the next thread is not stopped as soon as it
					// starts.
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
	/**
	 * Blocks the caller until the running thread exits. A lock is counted even when no thread is
	 * running.
	 */
	public void killFTThread(boolean stayDeadUntilUnlocked)
	{
		if(mFTThread != null)
		{
			mKillFTThread = true;
			try{mFTThread.join();}catch(Exception e){}
		}
		if(stayDeadUntilUnlocked)
			mNumFTThreadLocks++;
	}
	
	/**
	 * Caches the per-buffer spectrum limit for one sample rate, sample size and transform size.
	 * equals(int,int,int) is an overload and does not replace Object.equals.
	 */
	public static class MaxSpectraCalcedPerBufferRecord
	{
		int mSampleRate;
		int mSampleBytes;
		int mTransformSize;
		int mMaxSpectraCalcedPerBuffer;
		public MaxSpectraCalcedPerBufferRecord(int sr, int sb, int ts, int mscpb)
		{
			mSampleRate = sr;
			mSampleBytes = sb;
			mTransformSize = ts;
			mMaxSpectraCalcedPerBuffer = mscpb;
		}
		public boolean equals(int sr, int sb, int ts)
		{
			return sr==mSampleRate && sb==mSampleBytes && ts==mTransformSize;
		}
		public boolean almostEquals(int sr)
		{
			return sr==mSampleRate;
		}
	}
	
	/**
	 * Holds a recording's audio samples and format together with the spectrogram drawn from them.
	 * The spectrogram is null until one is allocated.
	 */
	public static class RecordingDesc
	{
		Spectrogram mSpectrogram;
		short mNumChannels;
		int mSampleRate;
		short mSampleBytes;
		byte[] mRecordingByt;
		short[] mRecordingSrt;
		public RecordingDesc(Spectrogram spectrogram, short nc, int sr, short sb, byte[] recByt, short[] recSrt)
		{
			mSpectrogram = spectrogram;
			mNumChannels = nc;
			mSampleRate = sr;
			mSampleBytes = sb;
			mRecordingByt = recByt;
			mRecordingSrt = recSrt;
		}
	}
}
