package com.valdario.android.wildspectramobilelite;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.View;

// The container for the spectral/waveform display areas.

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Static members

	private static Logger mLogger = new Logger("MV"); // A convenient tag for Logcat

	public final int MAINVIEW_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);
	public final int INTENSITY_LEGEND_TEXT_SIZE = (int)(7*mScreenDensityScale);

	public enum NextDrawMode {
		PAUSED, RECORDING, PLAYBACK;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Main class members

	private MainActivity mOwner = null;
	private Recording mRecording = null;
	private Matrix mProcessingRateFactorMatrix = new Matrix();
	private Matrix mRecordingTimeMatrix = new Matrix();

	protected CountDownTimer mRecordingRedrawTimer = null;
	protected double mHalfTransformsPerSec = 0;
	protected double mNextSpectrumDrawPos = -1;
	protected double mNextSpectrumDrawPosAtInvalidateTime = -1;
	protected long mTimeOfLastDrawMS = 0;

	private int mTimeOfLastBlankSpectrogramToast = 0;
	private boolean mNeedToShowBlackSpectrogramToast = true;

	private NextDrawMode mNextDrawMode = NextDrawMode.PAUSED;
	private int mMeterWidth = 50;
	private int mMeterHeight = 0;
	private int mSubviewHeight = 0;
	private int mSpectrogramHeight = 0;
	private float[] mPts = null;
	private float[] mLinePts = null;

	private Rect mProgressBarBounds;
	private Rect mTooSlowMsgBounds;
	private Rect mTooSlowMsgTapBounds;
	private Rect mRecordingTimeMsgBounds;
	private Rect mRecordingTimeMsgTapBounds;

	private Rect mMeterBounds; 
	private Rect mBeatsBounds;
	private Rect mIntegratedSpectraBounds;
	private Rect mWaveformBounds;
	private Rect mSpectrumBounds;
	private Rect mSpectrogramBounds;

	private double[][] mBeatRateHistory;
	
	private int mNumPanelsToDraw;

	private int mShowSplashScreen;

	private float mTooSlowMsgWidth;
	private float mRecordingTimeMsgWidth;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Main class functions

	public void setup(boolean includeNonSpecViews) {
		int scrWidth = getWidth();
		//0 on the first call, during constructor
		int scrHeight = getHeight();
		mLogger.v(1, "setup", new StringBuilder().append(scrWidth).append(" ").append(scrHeight).toString());
		// Before layout the size is 0, so nothing can be placed yet. The log indent is still
		// undone on this early exit.
		if (scrWidth==0 || scrHeight==0) {
		    Logger.indent(-1);
		    return;
		}

		try {
	        for (int i=0; i<mBeatRateHistory.length; ++i)
	            for (int j=0; j<mBeatRateHistory[i].length; ++j)
	                mBeatRateHistory[i][j] = 0;
	
	        // Turn each message box 180 degrees about its own centre. Then move it to a bottom
	        // corner, just above the 10-pixel progress strip, for the upside-down UI.
	        mProcessingRateFactorMatrix.setRotate(180,  (mTooSlowMsgWidth + 4) / 2.0f,  (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) / 2.0f);
			mProcessingRateFactorMatrix.postTranslate(scrWidth - (mTooSlowMsgWidth + 4), scrHeight - (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) - 10);
	
			mRecordingTimeMatrix.setRotate(180, (mRecordingTimeMsgWidth + 4) / 2.0f, (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) / 2.0f);
			mRecordingTimeMatrix.postTranslate(0, scrHeight - 10 - (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
	
			mProgressBarBounds.set(0, 0,  scrWidth, 10);
			// The message box sits under the 10-pixel progress bar. Its height is the text size
			// times (mUIScalar/2 + 0.5) plus 4 padding. Example: mUIScalar 2 gives 1.5 times the
			// text size.
			mTooSlowMsgBounds.set(0, 10, Math.round(mTooSlowMsgWidth + 4), (int)(10 + MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			
			// The tap area also covers the progress strip above the message, so it is easier to
			// hit.
			mTooSlowMsgTapBounds.set(mTooSlowMsgBounds);
			mTooSlowMsgTapBounds.top = 0;
			mRecordingTimeMsgBounds.set(scrWidth - Math.round(mRecordingTimeMsgWidth + 4), 10, scrWidth, (int)(10 + MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			mRecordingTimeMsgTapBounds.set(mRecordingTimeMsgBounds);
			mRecordingTimeMsgTapBounds.top = 0;
			
			mMeterHeight = scrHeight;
			mMeterBounds.set(scrWidth - mMeterWidth, 0, scrWidth, mMeterHeight);
	
			// This counter is in half-transform units, so it starts 5 seconds' worth below zero.
			// Example: 0.05 s per half transform gives -100.
			mTimeOfLastBlankSpectrogramToast = (int)Math.round(-5 / mRecording.getHalfTransformDurationSecs());  // Wait 5 seconds after (re)start to warn about blank spectrogram
			mNeedToShowBlackSpectrogramToast = true;
	
			if (PreferencesActivity.mShowSpectrogram == 0) {
				mSpectrogramHeight = 0;
			}
			else {
	            if (mOwner == null)
	            	mSpectrogramHeight = scrHeight;
	    		else {
				    final int numSpecBins = mRecording.getNumSpectrogramBins();
					final int maxSpecHeight = includeNonSpecViews ? determineMaxSpectrogramHeight(scrHeight, numSpecBins) : scrHeight;
		 			mSpectrogramHeight = Spectrogram.determineDisplayedSpectrogramHeight(numSpecBins, maxSpecHeight);
	    		}
			}
	
			int numViewsToShow = 0;
			int numSubviews = 0;
			int infoTextSubtraction = 0;
	
			if (PreferencesActivity.mShowBeats == 0)      {}
			else {
				++numViewsToShow;
			}
			if (PreferencesActivity.mShowIntegratedSpectra == 0)      {}
			else {
				++numViewsToShow;
				++numSubviews;
			}
			if (PreferencesActivity.mShowWaveform == 0)      {}
			else {
				++numViewsToShow;
				++numSubviews;
			}
			if (PreferencesActivity.mShowSpectrum == 0)      {}
			else {
				++numViewsToShow;
				++numSubviews;
			}
			// With beats shown, each other panel gets one share and beats gets as many shares as
			// all of them together. Example: beats, waveform and spectrum give 3 views, so 4
			// shares, with 2 of them for beats.
			if (PreferencesActivity.mShowBeats != 0 && numViewsToShow>1)      {
				numViewsToShow = 2 * (numViewsToShow - 1);
			}
			else {}
			infoTextSubtraction = (PreferencesActivity.mMarkAxes != 0) ?
									(mSpectrogramHeight) : (mSpectrogramHeight + (INTENSITY_LEGEND_TEXT_SIZE * (int)(PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			mSubviewHeight = (numViewsToShow>0) ? ((scrHeight - infoTextSubtraction)/numViewsToShow) : 0;
			int subviewHeightSquish = mSubviewHeight * numSubviews;
			// Beats take whatever height the subviews leave, but never less than half the screen.
			// If the minimum applies, the subviews share what is left.
			int beatsSubviewHeight = (PreferencesActivity.mShowBeats != 0) ? (scrHeight - infoTextSubtraction - subviewHeightSquish) : 0;
			if (PreferencesActivity.mShowBeats != 0 && beatsSubviewHeight < (scrHeight*0.5f)) {  // Set a 50% minimum height for the beat meters
				beatsSubviewHeight = (int)(scrHeight*0.5f);
				mSubviewHeight = (numSubviews>0) ? ((scrHeight - infoTextSubtraction - beatsSubviewHeight)/numSubviews) : 0;
			}
	
			final int integratedSpectraSubtraction = 0;
			final int waveformSubtraction = 0;
			final int spectrumSubtraction = 0;
			final int spectrogramSubtraction = 0;
			final int maxTextWidth = 0;
			final int spectrogramWidth = (PreferencesActivity.mMarkAxes != 0) ? (scrWidth - maxTextWidth) : (scrWidth);
			// Panels stack from the bottom up: spectrogram, spectrum, waveform, integrated
			// spectra, beats. A hidden panel gets zero height at the same edge, so the next panel
			// still stacks correctly.
			mSpectrogramBounds.set(scrWidth - spectrogramWidth, scrHeight - mSpectrogramHeight, scrWidth, scrHeight);
			if (PreferencesActivity.mShowSpectrum != 0) {
				mSpectrumBounds.set(0, mSpectrogramBounds.top - spectrogramSubtraction - mSubviewHeight, scrWidth, mSpectrogramBounds.top - spectrogramSubtraction);
			}
			else
				mSpectrumBounds.set(0, mSpectrogramBounds.top - spectrogramSubtraction, scrWidth, mSpectrogramBounds.top - spectrogramSubtraction);
			if (PreferencesActivity.mMarkAxes != 0) {
				// Move the spectrum up by the legend height. Both edges move, so its height is
				// unchanged.
				mSpectrumBounds.top -= INTENSITY_LEGEND_TEXT_SIZE * (0.35f + 0.65f*PreferencesActivity.mUIScalar) + 4;
				mSpectrumBounds.bottom -= INTENSITY_LEGEND_TEXT_SIZE * (0.35f + 0.65f*PreferencesActivity.mUIScalar) + 4;
			}
			if (PreferencesActivity.mShowWaveform != 0)
				mWaveformBounds.set(0, mSpectrumBounds.top - spectrumSubtraction - mSubviewHeight, scrWidth, mSpectrumBounds.top - spectrumSubtraction);
			else
				mWaveformBounds.set(0, mSpectrumBounds.top - spectrumSubtraction, scrWidth, mSpectrumBounds.top - spectrumSubtraction);
			if (PreferencesActivity.mShowIntegratedSpectra != 0)
				mIntegratedSpectraBounds.set(0, mWaveformBounds.top - waveformSubtraction - mSubviewHeight, scrWidth, mWaveformBounds.top - waveformSubtraction);
			else
				mIntegratedSpectraBounds.set(0, mWaveformBounds.top - waveformSubtraction, scrWidth, mWaveformBounds.top - waveformSubtraction);
			if (PreferencesActivity.mShowBeats != 0)
				mBeatsBounds.set(0, mIntegratedSpectraBounds.top - integratedSpectraSubtraction - beatsSubviewHeight, scrWidth, mIntegratedSpectraBounds.top - integratedSpectraSubtraction);
			else
				mBeatsBounds.set(0, mIntegratedSpectraBounds.top - integratedSpectraSubtraction, scrWidth, mIntegratedSpectraBounds.top - integratedSpectraSubtraction);
	
			// The topmost shown panel is stretched to 0 so that integer-division leftovers do not
			// leave a gap at the top.
			if (PreferencesActivity.mShowBeats != 0)
				mBeatsBounds.top = 0;
			else if (PreferencesActivity.mShowIntegratedSpectra != 0)
				mIntegratedSpectraBounds.top = 0;
			else if (PreferencesActivity.mShowWaveform != 0)
				mWaveformBounds.top = 0;
			else if (PreferencesActivity.mShowSpectrum != 0)
				mSpectrumBounds.top = 0;
			// Clamp each panel to the screen and to a height of zero or more.
			if (mBeatsBounds.top < 0)
				mBeatsBounds.top = 0;
			if (mBeatsBounds.bottom <= mBeatsBounds.top)
				mBeatsBounds.bottom = mBeatsBounds.top;
			if (mIntegratedSpectraBounds.top < 0)
				mIntegratedSpectraBounds.top = 0;
			if (mIntegratedSpectraBounds.bottom <= mIntegratedSpectraBounds.top)
				mIntegratedSpectraBounds.bottom = mIntegratedSpectraBounds.top;
			if (mWaveformBounds.top < 0)
				mWaveformBounds.top = 0;
			if (mWaveformBounds.bottom <= mWaveformBounds.top)
				mWaveformBounds.bottom = mWaveformBounds.top;
			if (mSpectrumBounds.top < 0)
				mSpectrumBounds.top = 0;
			if (mSpectrumBounds.bottom <= mSpectrumBounds.top)
				mSpectrumBounds.bottom = mSpectrumBounds.top;
	
			// mPts holds an x,y pair per waveform column. mLinePts holds one 4-float segment per
			// pair of neighbouring points. Example: 100 columns give 200 and 99*4 = 396 floats.
			mPts = new float[getWaveformWidth()*2];
			mLinePts = new float[mPts.length*2-4];
	
			// In the upside-down UI, panels are flipped vertically. The meter and spectrum are
			// also flipped horizontally, and the two messages swap corners.
			if (PreferencesActivity.mUseUpsideDownUI) {
				Rect bound;
				bound = mProgressBarBounds;
				bound.set(0, scrHeight-10, scrWidth, scrHeight);
				bound = mTooSlowMsgBounds;
				bound.set(scrWidth - mTooSlowMsgBounds.width(), scrHeight - 10 - mTooSlowMsgBounds.height(), scrWidth, scrHeight - 10);
				bound = mTooSlowMsgTapBounds;
				bound.set(mTooSlowMsgBounds);
				bound.bottom = scrHeight;
				bound = mRecordingTimeMsgBounds;
				bound.set(0, scrHeight - 10 - mRecordingTimeMsgBounds.height(), mRecordingTimeMsgBounds.width(), scrHeight - 10);
				bound = mRecordingTimeMsgTapBounds;
				bound.set(mRecordingTimeMsgBounds);
				bound.bottom = scrHeight;
				bound = mMeterBounds;
				int temp = bound.left;
				bound.left = scrWidth - bound.right;
				bound.right = scrWidth - temp;
				bound = mBeatsBounds;
				temp = bound.top;
				bound.top = scrHeight - bound.bottom;
				bound.bottom = scrHeight - temp;
				bound = mWaveformBounds;
				temp = bound.top;
				bound.top = scrHeight - bound.bottom;
				bound.bottom = scrHeight - temp;
				bound = mSpectrumBounds;
				temp = bound.top;
				bound.top = scrHeight - bound.bottom;
				bound.bottom = scrHeight - temp;
				temp = bound.left;
				bound.left = scrWidth - bound.right;
				bound.right = scrWidth - temp;
				bound = mSpectrogramBounds;
				temp = bound.top;
				bound.top = scrHeight - bound.bottom;
				bound.bottom = scrHeight - temp;
			}
	
			mLogger.v(0, "mBeatsBounds" , new StringBuilder().append(mBeatsBounds.top     ).append(" ").append(mBeatsBounds.bottom     ).toString());
			mLogger.v(0, "mWaveformBounds" , new StringBuilder().append(mWaveformBounds.top     ).append(" ").append(mWaveformBounds.bottom     ).toString());
			mLogger.v(0, "mSpectrumBounds" , new StringBuilder().append(mSpectrumBounds.top     ).append(" ").append(mSpectrumBounds.bottom     ).toString());
			mLogger.v(0, "mSpectrogramBounds" , new StringBuilder().append(mSpectrogramBounds.top     ).append(" ").append(mSpectrogramBounds.bottom     ).toString());
	
			setupAxisMarkings();
		}
		catch (Exception e) {
	    	MainActivity.dumpException(e);
	    }

		// Invalidation and layout requests are posted to the UI thread because setup may run on
		// another thread.
		mOwner.runOnUiThread(new Runnable() {
            public void run() {
                invalidateCarefully();

                requestLayout();
            }
        });
		if (mOwner != null)
			mOwner.notifyOfViewChange();
        Logger.indent(-1);
	}

	private void startRecordingRedrawTimer() {
		// Cancel any running timer first so that two timers never drive redraws at once.
		if (mRecordingRedrawTimer != null) {
			mRecordingRedrawTimer.cancel();
		}
		// The timer is built on the UI thread, so its ticks and the invalidate calls they make run
		// there.
		mOwner.runOnUiThread(new Runnable() {
	        public void run() {
	        	// Redraw no faster than new half transforms arrive, and no faster than the
	        	// preference allows. Example: 21.5 per second rounds up to 22, giving a tick about
	        	// every 45 ms.
	        	double framerate = Math.min(PreferencesActivity.mMaxFrameRate, Math.ceil(mHalfTransformsPerSec));
	        	mRecordingRedrawTimer = new CountDownTimer((long)(mRecording.getRecordingDurationSecs()*1000), Math.round(1000d / framerate)) {
	        		public void onTick(long millisUntilFinished) {
	        			invalidateCarefully();
	        		}
	
	        		// Clearing the field lets keepRecordingRedrawTimerAlive start a new timer once
	        		// this one runs out.
	        		public void onFinish() {
	        			mRecordingRedrawTimer = null;
	        		}
	        	}.start();
	        }
		});
	}

	public void keepRecordingRedrawTimerAlive() {
		if (mRecordingRedrawTimer == null)
			startRecordingRedrawTimer();
	}

	public void stopRecordingRedrawTimer() {
		if (mRecordingRedrawTimer != null)
			mRecordingRedrawTimer.cancel();
		mRecordingRedrawTimer = null;
	}

	public void showSplashScreen() {
		// Erase only when the state actually changes.
		if (mShowSplashScreen != 1) {
			mShowSplashScreen = 1;
			eraseView();
		}
	}

	public void hideSplashScreen() {
		if (mShowSplashScreen != 0) {
			mShowSplashScreen = 0;
			eraseView();
		}
	}

	public void setNextDrawMode(NextDrawMode nextDrawMode) {
		//If switching to paused
		mNextDrawMode = nextDrawMode;
		if (mNextDrawMode == NextDrawMode.PAUSED) {
			stopRecordingRedrawTimer();  // Just in case
	
			// The -1 values collapse every panel except the spectrogram while paused. Calling
			// setup(true) when recording starts rebuilds them.
			mWaveformBounds.top = mWaveformBounds.bottom = mSpectrumBounds.top = mSpectrumBounds.bottom = mIntegratedSpectraBounds.top = mIntegratedSpectraBounds.bottom = mBeatsBounds.top = mBeatsBounds.bottom = -1;
	
			final int trueHeight = mRecording.getNumSpectrumBins();
			final int viewHeight = getHeight();
			if (trueHeight <= viewHeight) {
				mRecording.getSpectrogram();
				if (mSpectrogramHeight > 0) {
					if (!PreferencesActivity.mUseUpsideDownUI) {  // Anchor the bottom of the spectrogram
						// Grow the spectrogram upward in whole panel heights while it still starts
						// on screen, keeping the bottom fixed. Example: top 300 and height 200
						// step to 100 and then -100, so the top ends at 100.
						int accumHeight = mSpectrogramBounds.top;
						while (accumHeight >= 0)
							accumHeight -= mSpectrogramHeight;
						mSpectrogramBounds.top = accumHeight + mSpectrogramHeight;
					}
					else {  // Anchor the top of the spectrogram
						// This mirrors the loop above: the bottom grows downward by whole panels
						// and stops at the last one that ends within the screen.
						int accumHeight = mSpectrogramBounds.bottom;
						int scrHeight = getHeight();
						while (accumHeight <= scrHeight) {
							accumHeight += mSpectrogramHeight;
						}
						mSpectrogramBounds.bottom = accumHeight - mSpectrogramHeight;
					}
				}
			}
			else {
				if (mSpectrogramHeight > 0) {
					// Grow to the largest whole multiple of the panel height that fits the view.
					// Example: 150 in a 480 view steps 300, 450, 600 and backs off to 450.
					int sparseSpecHeight = mSpectrogramHeight;
					while (sparseSpecHeight > 0 && mSpectrogramHeight <= viewHeight)
						mSpectrogramHeight += sparseSpecHeight;
					mSpectrogramHeight -= sparseSpecHeight;
					if (!PreferencesActivity.mUseUpsideDownUI) {
						mSpectrogramBounds.top = viewHeight - mSpectrogramHeight;
					}
					else {
						mSpectrogramBounds.bottom = mSpectrogramHeight;
					}
				}
			}
			// The panel count depends on the spectrogram bounds set just above, so it must be
			// computed after them.
			setNumPanelsToDraw();
		}
		else if (mNextDrawMode == NextDrawMode.RECORDING) {
			// Redo the full layout so the panels collapsed by pausing come back.
			setup(true);
	
			mNextSpectrumDrawPosAtInvalidateTime = 0;
			mNextSpectrumDrawPos = 0;
			mTimeOfLastDrawMS = 0;
	
			startRecordingRedrawTimer();
		}
	}

	public void setNumPanelsToDraw() {
		Spectrogram mySpectrogram = mRecording.getSpectrogram();
		if (mySpectrogram == null) {
			mNumPanelsToDraw = 0;
		}
		else {
			final int specHeight = mySpectrogram.getHeight();
			final int specDrawnHeight = Math.max(specHeight, PreferencesActivity.mMinSpectrogramHeight);
			final int bitmapWidth = mySpectrogram.getNumSpectra();
			final int dstWidth = mSpectrogramBounds.width();
			final int dstHeight = mSpectrogramBounds.height();
			// Always draw at least one panel, even if the bounds are shorter than one panel.
			final int numPanelsOnScreen = Math.max((dstHeight / specDrawnHeight), 1);
			// Round up so that a partly filled last panel counts. Example: 250 spectra over a
			// 100-pixel width give 3 panels.
			final int numPanelsOfRecordedData = (int)Math.ceil((double)bitmapWidth / (double)dstWidth);
			mNumPanelsToDraw = Math.min(numPanelsOnScreen, numPanelsOfRecordedData);
			mLogger.v(1, "setNumPanelsToDraw", new StringBuilder().append(mNumPanelsToDraw).append(" ").toString());
			Logger.indent(-1);
		}
	}
}
