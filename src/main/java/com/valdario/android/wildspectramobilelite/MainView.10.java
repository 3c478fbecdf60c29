package com.valdario.android.wildspectramobilelite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/************************************************************
 * Main display view.  Draws the plots and
 * responds to touch events (single, double and triple taps,
 * long presses and scrolls).
 ************************************************************/

public class MainView extends View
implements GestureDetector.OnGestureListener,
GestureDetector.OnDoubleTapListener
{
	private static Logger mLogger = new Logger("MV");

	private MainActivity mOwner = null;
	private Recording mRecording = null;

	private enum Flash {OFF, FLASH1, FLASH2, FLASH3, FLASH4};
	private Flash mFlash = Flash.OFF;

	private int mDoubleTapLocX = 0;
	private int mDoubleTapLocY = 0;
	private long mTimeOfLastTapUp = 0;
	private long mTimeOfLastDoubleTap = 0;
	private long mTapUpToTapDownTime = 0;
	private boolean mLastTapUpToTapDownWasShort = false;

	private Rect mTooSlowMsgTapBounds;
	private Rect mRecordingTimeMsgTapBounds;
	private Rect mBeatsBounds;
	private Rect mIntegratedSpectraBounds;
	private Rect mWaveformBounds;
	private Rect mSpectrumBounds;
	private Rect mSpectrogramBounds;

	/**
	 * Bitmap plus its drawing canvas. The default config is RGB_565, which has no alpha channel
	 * and uses 2 bytes per pixel.
	 */
	public static class BitmapCanvas {
		Bitmap mBM = null;
		Canvas mCV = null;
		public BitmapCanvas(int w, int h) {
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565));
		}
		public BitmapCanvas(int w, int h, Bitmap.Config config) {
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, config));
		}
		public int width() {
			// Returns -1 when no canvas exists.
			return mCV != null ? mCV.getWidth() : -1;
		}
		public int height() {
			return mCV != null ? mCV.getHeight() : -1;
		}
	}
	public static enum NextDrawMode {PAUSED, RECORDING, PLAYBACK};
	public static enum InitPhase {BEGIN, STATUS_BAR_OFF, STATUS_BAR_ON, DONE};

	private boolean mDoubleTapReceived = false;
	private boolean mTripleTapReceived = false;
	private boolean mLongPressReceived = false;
	private boolean mDoubleTapLongPressReceived = false;
	private boolean mTripleTapLongPressReceived = false;

	@Override
	public void onLongPress(MotionEvent event) {
		mHandler.removeMessages(1);

		if(mOwner.getState() != MainActivity.State.PAUSED) {
			// Every exit path, including this early return, calls Logger.indent(-1) once.
			Logger.indent(-1);
			return;
		}

		// The flags are cleared and then exactly one is set. A double tap takes priority over a
		// triple tap.
		mTripleTapReceived = mLastTapUpToTapDownWasShort;
		mTripleTapLongPressReceived = false;
		mDoubleTapLongPressReceived = false;
		mLongPressReceived = false;
		if(mDoubleTapReceived)
			mDoubleTapLongPressReceived = true;
		else if(mTripleTapReceived)
			mTripleTapLongPressReceived = true;
		else
			mLongPressReceived = true;

		// The flash only starts when there is recorded data.
		if(mRecording.getRecordingLength() > 0) {
			mFlash = Flash.FLASH1;
			invalidateCarefully();
		}
		else
			mLogger.v(0, "onLongPress", "recording empty");
		Logger.indent(-1);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(mOwner.getState() == MainActivity.State.PAUSED) {
			// Coordinates and distances are rounded to whole pixels.
			int dragX = Math.round(e2.getX());
			int dragY = Math.round(e2.getY());
			int distX = Math.round(distanceX);
			int distY = Math.round(distanceY);
			scroll(dragX, dragY, distX, distY);
		}
		Logger.indent(-1);
		return false;
	}

	// Do this when a long press is imminent
	@Override
	public void onShowPress(MotionEvent e) {
		mHandler.removeMessages(1);
		Logger.indent(-1);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		mDoubleTapReceived = false;
		mDoubleTapLongPressReceived = false;

		// Clearing the double-tap flags here ends any earlier double-tap sequence.
		mTimeOfLastTapUp = System.currentTimeMillis();

		Logger.indent(-1);
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		mLogger.v(1, "onSingleTapConfirmed", mTapUpToTapDownTime+" "+ViewConfiguration.getDoubleTapTimeout());
		mHandler.removeMessages(1);
		mDoubleTapReceived = false;
		// A single tap confirmed after a short up-to-down gap is taken as the third tap of a
		// triple tap, at the stored double-tap position.
		mTripleTapReceived = mLastTapUpToTapDownWasShort;

		if(mTripleTapReceived) {
			mLogger.v(0, "onSingleTapConfirmed", "mTripleTapReceived");
			mHandler.removeMessages(4);
			processTripleTapConfirmed(mDoubleTapLocX, mDoubleTapLocY);
		}
		else {
			final int x = Math.round(event.getX());
			final int y = Math.round(event.getY());
			// The first matching region wins. Message areas are checked before the plots, and a
			// plot whose preference is 0 is skipped even if its bounds contain the tap. All bounds
			// must be set before the first tap.
			if(mTooSlowMsgTapBounds.contains(x, y))
				processTapInSlowMsg(x, y, 1);
			else if(mRecordingTimeMsgTapBounds.contains(x, y))
				processTapInRecordingTimeMsg(x, y, 1);
			else if(PreferencesActivity.mShowBeats != 0 && mBeatsBounds.contains(x, y))
				processTapInBeats(x, y, 1);
			else if(PreferencesActivity.mShowIntegratedSpectra != 0 && mIntegratedSpectraBounds.contains(x, y))
				processTapInIntegratedSpectra(x, y, 1);
			else if(PreferencesActivity.mShowWaveform != 0 && mWaveformBounds.contains(x, y))
				processTapInWaveform(x, y, 1);
			else if(PreferencesActivity.mShowSpectrum != 0 && mSpectrumBounds.contains(x, y))
				processTapInSpectrum(x, y, 1);
			else if(PreferencesActivity.mShowSpectrogram != 0 && mSpectrogramBounds.contains(x, y))
				processTapInSpectrogram(x, y, 1);
		}

		Logger.indent(-1);
		return false;
	}

 	@Override
	public boolean onDoubleTap(MotionEvent event) {
		mLogger.v(1, "onDoubleTap", mDoubleTapReceived+", "+mTripleTapReceived);

		final long currentTime = System.currentTimeMillis();
		final long interval = currentTime - mTimeOfLastDoubleTap;
		mTimeOfLastDoubleTap = currentTime;
		// Two double taps in quick succession are treated as a triple tap
		if(interval < 1.5 * ViewConfiguration.getDoubleTapTimeout()) {
			mLogger.v(0, "onDoubleTap", "double-doubleTap received");
			// Drops the delayed message posted by the previous double tap so it cannot fire after
			// the triple tap is handled.
			mHandler.removeMessages(4);
			mTripleTapReceived = true;
			// Uses the position stored at the earlier double tap, not this event's position.
			processTripleTapConfirmed(mDoubleTapLocX, mDoubleTapLocY);
		}
		else {
			mDoubleTapReceived = true;
			final int x = mDoubleTapLocX = Math.round(event.getX());
			final int y = mDoubleTapLocY = Math.round(event.getY());
			// The delay matches the triple-tap window, so message 4 is only handled once no second
			// double tap has arrived.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(4, x, y), (int)(1.5 * ViewConfiguration.getDoubleTapTimeout()));
		}

		Logger.indent(-1);
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		mLogger.v(1, "onDoubleTapEvent", " ");
		Logger.indent(-1);
		return false;
	}

	private void processDoubleTapConfirmed(int x, int y) {
		mLogger.v(1, "processDoubleTapConfirmed", " ");
		if(PreferencesActivity.mShowBeats != 0 && mBeatsBounds.contains(x, y))
			processTapInBeats(x, y, 2);
		else if(PreferencesActivity.mShowIntegratedSpectra != 0 && mIntegratedSpectraBounds.contains(x, y))
			processTapInIntegratedSpectra(x, y, 2);
		else if(PreferencesActivity.mShowWaveform != 0 && mWaveformBounds.contains(x, y))
			processTapInWaveform(x, y, 2);
		else if(PreferencesActivity.mShowSpectrum != 0 && mSpectrumBounds.contains(x, y))
			processTapInSpectrum(x, y, 2);
		else if(PreferencesActivity.mShowSpectrogram != 0 && mSpectrogramBounds.contains(x, y))
			processTapInSpectrogram(x, y, 2);
		Logger.indent(-1);
	}

	private void processTripleTapConfirmed(int x, int y) {
		mLogger.v(1, "processTripleTapConfirmed", " ");
		if(PreferencesActivity.mShowBeats != 0 && mBeatsBounds.contains(x, y))
			processTapInBeats(x, y, 3);
		else if(PreferencesActivity.mShowIntegratedSpectra != 0 && mIntegratedSpectraBounds.contains(x, y))
			processTapInIntegratedSpectra(x, y, 3);
		else if(PreferencesActivity.mShowWaveform != 0 && mWaveformBounds.contains(x, y))
			processTapInWaveform(x, y, 3);
		else if(PreferencesActivity.mShowSpectrum != 0 && mSpectrumBounds.contains(x, y))
			processTapInSpectrum(x, y, 3);
		else if(PreferencesActivity.mShowSpectrogram != 0 && mSpectrogramBounds.contains(x, y))
			processTapInSpectrogram(x, y, 3);
		Logger.indent(-1);
	}
}
