package com.valdario.android.wildspectramobilelite;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling routes taps to whichever plot region was hit. It reads the current state and
 * touch mode from the owning activity.
 */
public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private static Logger mLogger = new Logger("MV");

	/**
	 * Static, so the toggle is shared by all instances and survives recreating the view.
	 */
	private static boolean mShowRecordingTimeMsg = true;

	private MainActivity mOwner = null;

	private Recording mRecording = null;

	private GestureDetector mGestureDetector = null;

	private Flash mFlash = Flash.OFF;
	private boolean mFlashError = false;

	private enum Flash {
		OFF, FLASH1, FLASH2, FLASH3, FLASH4
	}

	private long mTimeOfLastTapUp = 0;
	private long mTapUpToTapDownTime = 0;
	private boolean mLastTapUpToTapDownWasShort = false;
	private boolean mDoubleTapReceived = false;
	private boolean mTripleTapReceived = false;

	private boolean mLongPressReceived = false;
	private boolean mDoubleTapLongPressReceived = false;
	private boolean mTripleTapLongPressReceived = false;

	private int mSelectionDragEnd = -1;

	private Rect mBeatsBounds;
	private Rect mIntegratedSpectraBounds;
	private Rect mWaveformBounds;
	private Rect mSpectrumBounds;
	private Rect mSpectrogramBounds;

	private void processTapInRecordingTimeMsg(int x, int y, int numTaps) {
		mShowRecordingTimeMsg = !mShowRecordingTimeMsg;
	}

	private void processTapInBeats(int x, int y, int numTaps) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int xL = x - mBeatsBounds.left;
		final int xR = mBeatsBounds.right - x;
		final int yT = y - mBeatsBounds.top;
		final int yB = mBeatsBounds.bottom - y;

		if (mOwner.getState() == MainActivity.State.PAUSED) {

		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			final boolean tapInLeftHalf = xL < mBeatsBounds.width() / 2;
			if (tapInLeftHalf) {
				// The threshold is held within 1.01 to 3.0. At a limit, the tap sets an error
				// flash instead of changing anything. The left half lowers the threshold and the
				// right half raises it, reversed in the upside-down UI, with numTaps as the step.
				if (mRecording.getBeatDetectionThreshold() <= 1.01f) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeBeatDetectionThreshold(rightSideUp ? -numTaps : numTaps);
			}
			else {
				if (mRecording.getBeatDetectionThreshold() >= 3.0f) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeBeatDetectionThreshold(rightSideUp ? numTaps : -numTaps);
			}
		}
		else if (mOwner.getState() == MainActivity.State.PLAYING) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING_LOOP) {

		}
	}

	private void processTapInIntegratedSpectra(int x, int y, int numTaps) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int xL = x - mIntegratedSpectraBounds.left;
		final int xR = mIntegratedSpectraBounds.right - x;
		final int yT = y - mIntegratedSpectraBounds.top;
		final int yB = mIntegratedSpectraBounds.bottom - y;

		if (mOwner.getState() == MainActivity.State.PAUSED) {

		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			final boolean tapInLeftHalf = xL < mIntegratedSpectraBounds.width() / 2;
			if (tapInLeftHalf) {
				// The time scale stays within 1 to 0x40000000. Left lowers and right raises,
				// reversed upside down.
				if (mRecording.getLevelHistoryTimeScale() <= 1) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeIntegratedSpectraHistoryTimeScale(rightSideUp ? -numTaps : numTaps);
			}
			else {
				if (mRecording.getLevelHistoryTimeScale() >= 0x40000000) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeIntegratedSpectraHistoryTimeScale(rightSideUp ? numTaps : -numTaps);
			}
		}
		else if (mOwner.getState() == MainActivity.State.PLAYING) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING_LOOP) {

		}
	}

	private void processTapInWaveform(int x, int y, int numTaps) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int xL = x - mWaveformBounds.left;
		final int xR = mWaveformBounds.right - x;
		final int yT = y - mWaveformBounds.top;
		final int yB = mWaveformBounds.bottom - y;

		if (mOwner.getState() == MainActivity.State.PAUSED) {

		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			if (numTaps == 1 || numTaps == 2 || numTaps == 3) {
				// The outer quarters change the time scale, and the middle columns change the
				// amplitude scale by upper or lower half. A tap exactly on the vertical middle
				// changes nothing. A false return means the scale is already at its limit.
				if (xL < getWaveformWidth() / 4) {
					if (!PreferencesActivity.changeWaveformTimeScale(rightSideUp ? false : true)) {
						mFlash = Flash.FLASH3;
						mFlashError = true;
					}
					else
						mRecording.eraseBufferForPlotting();
				}
				else if (xL > getWaveformWidth() * 3 / 4) {
					if (!PreferencesActivity.changeWaveformTimeScale(rightSideUp ? true : false)) {
						mFlash = Flash.FLASH3;
						mFlashError = true;
					}
					else
						mRecording.eraseBufferForPlotting();
				}
				else if (yT < mWaveformBounds.height() / 2) {
					if (!PreferencesActivity.changeWaveformAmpScale(rightSideUp ? true : false)) {
						mFlash = Flash.FLASH3;
						mFlashError = true;
					}
				}
				else if (yT > mWaveformBounds.height() / 2) {
					if (!PreferencesActivity.changeWaveformAmpScale(rightSideUp ? false : true)) {
						mFlash = Flash.FLASH3;
						mFlashError = true;
					}
				}
			}
		}
		else if (mOwner.getState() == MainActivity.State.PLAYING) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING_LOOP) {

		}
	}

	private void processTapInSpectrum(int x, int y, int numTaps) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int xL = x - mSpectrumBounds.left;
		final int xR = mSpectrumBounds.right - x;

		if (mOwner.getState() == MainActivity.State.PAUSED) {

		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			final boolean tapInLeftHalf = xL < mSpectrumBounds.width() / 2;
			if (tapInLeftHalf) {
				// Spectrum types 2 and 5 bound the gain by mMaxDB between mMinMaxDB and mMaxMaxDB.
				// The others bound it by mInvGain between 1 and 0x40000000. The left half is
				// refused at mMaxMaxDB or at 0x40000000.
				if ((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5)
						? (PreferencesActivity.mMaxDB == PreferencesActivity.mMaxMaxDB)
						: (PreferencesActivity.mInvGain == 0x40000000)) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeGain(rightSideUp ? -numTaps : numTaps);
				mLogger.v(0, "processTapInSpectrum", "gain: " + PreferencesActivity.mInvGain + ", " + PreferencesActivity.mMaxDB);//DEBUG
			}
			else {
				if ((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5)
						? (PreferencesActivity.mMaxDB == PreferencesActivity.mMinMaxDB)
						: (PreferencesActivity.mInvGain == 1)) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeGain(rightSideUp ? numTaps : -numTaps);
				mLogger.v(0, "processTapInSpectrum", "gain: " + PreferencesActivity.mInvGain + ", " + PreferencesActivity.mMaxDB);//DEBUG
			}
		}
		else if (mOwner.getState() == MainActivity.State.PLAYING) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING_LOOP) {

		}
	}
	
	private void processTapInSpectrogram(int x, int y, int numTaps) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		if (mOwner.getState() == MainActivity.State.PAUSED) {
			if (mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				// In scroll and move modes the same tap counts apply. One tap sets the playback
				// position, two select all, and three clear the selection.
				if (numTaps == 1)
					setPlayBackPosFromPixel(x, y);
				else if (numTaps == 2)
					selectAll();
				else if (numTaps == 3)
					selectNone();
			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
				if (numTaps == 1)
					setPlayBackPosFromPixel(x, y);
				else if (numTaps == 2)
					selectAll();
				else if (numTaps == 3)
					selectNone();
			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.SELECT) {

			}
		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			final int xL = x - mSpectrogramBounds.left;
			final boolean tapInLeftHalf = xL < mSpectrogramBounds.width() / 2;
			if (tapInLeftHalf) {
				if ((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5)
						? (PreferencesActivity.mMaxDB == PreferencesActivity.mMaxMaxDB)
						: (PreferencesActivity.mInvGain == 0x40000000)) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeGain(rightSideUp ? -numTaps : numTaps);
				mLogger.v(0, "processTapInSpectrogram", "gain: " + PreferencesActivity.mInvGain + ", " + PreferencesActivity.mMaxDB);//DEBUG
			}
			else {
				if ((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5)
						? (PreferencesActivity.mMaxDB == PreferencesActivity.mMinMaxDB)
						: (PreferencesActivity.mInvGain == 1)) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeGain(rightSideUp ? numTaps : -numTaps);
				mLogger.v(0, "processTapInSpectrogram", "gain: " + PreferencesActivity.mInvGain + ", " + PreferencesActivity.mMaxDB);//DEBUG
			}
		}
		else if (mOwner.getState() == MainActivity.State.PLAYING || mOwner.getState() == MainActivity.State.PLAYING_LOOP) {
			// While playing, only a single tap does anything, and it moves the playback position.
			if (mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				if (numTaps == 1)
					setPlayBackPosFromPixel(x, y);
			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
				if (numTaps == 1)
					setPlayBackPosFromPixel(x, y);
			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.SELECT) {

			}
		}
	}

	/**
	 * All gesture flags are updated before the detector sees the event. The detector's callbacks
	 * for this same event (onDown, onDoubleTap) then run against state that is already reset.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mHandler.removeMessages(1);

		Logger.indent(1);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDoubleTapReceived = false;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The up ends the gesture. Every tap and long-press flag is cleared, and
			// mSelectionDragEnd returns to -1 so the next drag chooses its end afresh.
			mTripleTapReceived = false;
			mDoubleTapReceived = false;

			mTripleTapLongPressReceived = false;
			mDoubleTapLongPressReceived = false;
			mLongPressReceived = false;
			mSelectionDragEnd = -1;

			// A flash that is showing moves to FLASH4 once the finger lifts.
			if (mFlash != Flash.OFF)
				mFlash = Flash.FLASH4;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves only drag a selection while one of the long-press variants is active.
			if (mLongPressReceived || mDoubleTapLongPressReceived || mTripleTapLongPressReceived)
				trackLongPressDrag(event);
		}

		Logger.indent(-1);

		return mGestureDetector.onTouchEvent(event);
	}
	
	private void trackLongPressDrag(MotionEvent event) {
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int x = Math.round(event.getX());
		final int y = Math.round(event.getY());
		final int xL = x - mSpectrogramBounds.left;
		final int xR = mSpectrogramBounds.right - x;
		final int yT = y - mSpectrogramBounds.top;
		final int yB = mSpectrogramBounds.bottom - y;

		if (mOwner.getState() == MainActivity.State.PAUSED) {
			if (mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				final Spectrogram spectrogram = mRecording.getSpectrogram();
				if (spectrogram != null && !spectrogram.empty()) {
					final PlayBack playback = mOwner.getPlayback();
					if (playback != null) {
						if (mLongPressReceived) {
							final int spectrogramHeight = spectrogram.getHeight();
							final int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
							final int numPanelsOnScreen = mSpectrogramBounds.height() / (spectrogramDrawnHeight);
							// Spectrogram panels are stacked vertically, each
							// spectrogramDrawnHeight tall, and each continues the timeline of the
							// one before. With bounds 300 high and drawn height 100 there are 3
							// panels. yT 150 gives panel 1 right side up; yT 50 gives panel 2
							// upside down.
							final int panelId = !PreferencesActivity.mUseUpsideDownUI ? yT / (spectrogramDrawnHeight) : numPanelsOnScreen - 1 - (yT / (spectrogramDrawnHeight));
							final int panelWidth = mSpectrogramBounds.width();
							final int scrollPos = spectrogram.getScrollPos();
							// Column in the whole spectrogram. With panel 1, width 480, scrollPos
							// 20 and xL 30, this is 480 + 20 + 30 = 530. Upside down, the distance
							// from the right edge replaces xL.
							final int eventPos = rightSideUp ? ((panelId * panelWidth) + scrollPos + xL) : ((panelId * panelWidth) + scrollPos + xR);

							// A selection is half-open, [selection[0], selection[1]). A start of
							// -1 means nothing is selected, so the first drag point opens a
							// one-column selection.
							int[] selection = spectrogram.getSelection();
							if (selection[0] == -1) {
								selection[0] = eventPos;
								selection[1] = eventPos + 1;
							}
							else {
								// The end to drag is chosen once per gesture, on the first move
								// within 50 columns of either end. Otherwise every move restarts a
								// one-column selection at the finger.
								if (mSelectionDragEnd == -1) {
									final int startDist = Math.abs(eventPos - selection[0]);
									final int endDist = Math.abs(eventPos - selection[1]);
									if (Math.min(startDist, endDist) < 50)
										mSelectionDragEnd = startDist < endDist ? 0 : 1;
								}
								if (mSelectionDragEnd == -1) {
									selection[0] = eventPos;
									selection[1] = eventPos + 1;
								}
								else if (mSelectionDragEnd == 0) {
									selection[0] = eventPos;
								}
								else {
									selection[1] = eventPos + 1;
								}
								// Dragging one end past the other swaps the ends and flips which
								// end is held, so the drag continues on the correct side.
								if (selection[1] <= selection[0]) {
									final int temp = selection[0];
									selection[0] = selection[1];
									selection[1] = temp;
									mSelectionDragEnd = mSelectionDragEnd == 0 ? 1 : 0;//flip flop
								}
								if (selection[1] == selection[0])
									++selection[1];
							}

							final int[] trim = spectrogram.getTrim();
							// Clamp to trim[1] so the selection never reaches past the trimmed
							// end. If clamping collapses it to zero width, it is cleared to -1/-1.
							if (selection[0] >= trim[1])
								selection[0] = trim[1] - 1;
							if (selection[1] > trim[1])
								selection[1] = trim[1];
							if (selection[1] == selection[0]) {
								selection[1] = -1;
								selection[0] = -1;
							}

							spectrogram.setSelection(selection[0], selection[1]);

							if (mFlash == Flash.OFF)
								invalidateCarefully(mSpectrogramBounds);
						}
						else if (mDoubleTapLongPressReceived) {
							final int spectrogramHeight = spectrogram.getHeight();
							final int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
							final int numPanelsOnScreen = mSpectrogramBounds.height() / (spectrogramDrawnHeight);
							final int panelId = !PreferencesActivity.mUseUpsideDownUI ? yT / (spectrogramDrawnHeight) : numPanelsOnScreen - 1 - (yT / (spectrogramDrawnHeight));
							final int panelWidth = mSpectrogramBounds.width();
							final int scrollPos = spectrogram.getScrollPos();
							final int eventPos = rightSideUp ? ((panelId * panelWidth) + scrollPos + xL) : ((panelId * panelWidth) + scrollPos + xR);

							int playbackPos = playback.getCurrentPosition();
							// Scales the playback position into spectrogram columns so it compares
							// with eventPos. With 513 bins, 51200 becomes 51200 / 512 = 100.
							playbackPos /= mRecording.getNumSpectrumBins() - 1;
							int selectionStart = Math.min(playbackPos, eventPos);
							// Until the spectrogram has looped, only columns before
							// getNextSpectrumPos() hold data, so the selection is clamped there.
							// After looping, the full width is valid.
							if (!spectrogram.getLooped()) {
								if (selectionStart >= spectrogram.getNextSpectrumPos())
										selectionStart = spectrogram.getNextSpectrumPos() - 1;
							}
							else {
								if (selectionStart >= spectrogram.getWidth())
									selectionStart = spectrogram.getWidth() - 1;
							}
							int selectionEnd = Math.max(playbackPos, eventPos) + 1;
							if (!spectrogram.getLooped()) {
								if (selectionEnd > spectrogram.getNextSpectrumPos())
									selectionEnd = spectrogram.getNextSpectrumPos();
							}
							else {
								if (selectionEnd > spectrogram.getWidth())
									selectionEnd = spectrogram.getWidth();
							}

							spectrogram.setSelection(selectionStart, selectionEnd);

							if (mFlash == Flash.OFF)
								invalidateCarefully(mSpectrogramBounds);
						}
					}
				}
			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {

			}
			else if (mOwner.getTouchMode() == MainActivity.TouchMode.SELECT) {

			}
		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING) {

		}
		else if (mOwner.getState() == MainActivity.State.PLAYING_LOOP) {

		}

		Logger.indent(-1);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mHandler.removeMessages(1);
		mLongPressReceived = false;

		//Record the timing of TapDown relative to previous TapUp
		mTapUpToTapDownTime = System.currentTimeMillis() - mTimeOfLastTapUp;
		mLastTapUpToTapDownWasShort = mTapUpToTapDownTime < ViewConfiguration.getDoubleTapTimeout();

		// A down that arrives within the double-tap timeout of the last up counts as a third tap,
		// unless a double tap was reported for this same down. With a 300 ms timeout, an up at
		// 1000 ms and a down at 1200 ms gives 200 ms, which is short.
		mTripleTapReceived = !mDoubleTapReceived && mLastTapUpToTapDownWasShort;
		if (mTripleTapReceived)
			mHandler.removeMessages(4);

		hideSplashScreen();

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mHandler.removeMessages(1);
		mLongPressReceived = false;
		// Flinging happens only while paused. The method returns false in every state.
		if (mOwner.getState() == MainActivity.State.PAUSED) {
			fling(Math.round(-velocityX), Math.round(-velocityY));
			Logger.indent(-1);
			return false;
		}
		Logger.indent(-1);
		return false;
	}

}
