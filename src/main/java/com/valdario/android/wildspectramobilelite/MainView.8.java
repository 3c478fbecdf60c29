package com.valdario.android.wildspectramobilelite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;
import java.util.Arrays;

public class MainView extends View
							implements GestureDetector.OnGestureListener,
										GestureDetector.OnDoubleTapListener {
	//---------------------------------------------------------
	private MainActivity mOwner = null;
	private Recording mRecording = null;
	private BitmapCanvas mFreqAxisLabelCv = null;
	private BitmapCanvas mIntensityLegendCv = null;
	private NextDrawMode mNextDrawMode = NextDrawMode.PAUSED;
	private int mPlaybackMarkerPos = 0;
	private Paint mPaint = null;
	private int[] mSpectrogramFreqAxisLines = null;
	private Rect mSpectrogramBounds;
	private int mNumPanelsToDraw;
	//---------------------------------------------------------

	private static boolean mShowSlowMsg = true;

	////////////////////////////////////////
	// Drawing-----------------------------
	////////////////////////////////////////
	public enum NextDrawMode {
		PAUSED,
		RECORDING,
		PLAYBACK
	}

	//---------------------------------------------------------
	private void drawSpectrogramPlayback(Canvas canvas)
	{
		Spectrogram spect = mRecording.getSpectrogram();
		if(spect == null) {
			return;
		}
		Logger.indent(1);
		//-----------------------------------------------------
		int[] selection = spect.getSelection();
		int[] trim = spect.getTrim();
		int endOfSpectrogramPos = 0;
		// A selection end of -1 means no selection, so scrolling may run to the trimmed end
		// instead.
		if(selection[1] == -1) {
			endOfSpectrogramPos = trim[1];
		} else {
			endOfSpectrogramPos = selection[1];
		}
		int spectrogramDisplayWidth = mSpectrogramBounds.width();
		int spectrogramPanelsDisplayWidth = spectrogramDisplayWidth*mNumPanelsToDraw;
		int playbackNoScrollMarkerPos = 0;
		// The marker stops moving and the view scrolls once it reaches this point. With a 400 px
		// panel, 3 panels give 1200/2 = 600, and 2 panels give (800-400)/2 = 200.
		if(mNumPanelsToDraw%2 != 0) {
			playbackNoScrollMarkerPos = spectrogramPanelsDisplayWidth/2;
		} else {
			playbackNoScrollMarkerPos = (spectrogramPanelsDisplayWidth - spectrogramDisplayWidth)/2;
		}
		//-----------------------------------------------------
		PlayBack playback = mOwner.getPlayback();
		int playbackPos = playback.getCurrentPosition();
		// Puts the playback position in the same column units as scroll positions and trim, so the
		// two can be subtracted below.
		playbackPos /= mRecording.getTransformHalfFrames();
		int scrollPos = spect.getScrollPos();
		// -999999 marks the marker as unset, so the first playback frame after
		// resetPlaybackMarkerPos() places it at the playback column's offset from the current
		// scroll.
		if(mPlaybackMarkerPos == -999999) {
			mPlaybackMarkerPos = playbackPos-scrollPos;
		}
		//-----------------------------------------------------
		boolean needToScroll = false;
		if(endOfSpectrogramPos > scrollPos+spectrogramPanelsDisplayWidth) {
			needToScroll = true;
		}
		boolean ableToScroll = false;
		if(mPlaybackMarkerPos >= playbackNoScrollMarkerPos) {
			ableToScroll = true;
		}
		//-----------------------------------------------------
		if(mPlaybackMarkerPos < 10) {
			scrollPos = playbackPos - 10;
			if(scrollPos > trim[1]-spectrogramPanelsDisplayWidth) {
				scrollPos = trim[1]-spectrogramPanelsDisplayWidth;
			}
			if(scrollPos < trim[0]) {
				scrollPos = trim[0];
			}
			spect.setScroll(scrollPos);
			mPlaybackMarkerPos = 10;
		} else if(mPlaybackMarkerPos >= spectrogramPanelsDisplayWidth) {
			scrollPos = playbackPos;
			if(scrollPos > trim[1]-spectrogramPanelsDisplayWidth) {
				scrollPos = trim[1]-spectrogramPanelsDisplayWidth;
			}
			if(scrollPos < trim[0]) {
				scrollPos = trim[0];
			}
			spect.setScroll(scrollPos);
			mPlaybackMarkerPos = 0;
		} else if(mPlaybackMarkerPos < playbackNoScrollMarkerPos) {
			mPlaybackMarkerPos = playbackPos-scrollPos;
		} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos) {
			if(needToScroll) {
				scrollPos = playbackPos - mPlaybackMarkerPos;
			} else {
				mPlaybackMarkerPos = playbackPos-scrollPos;
			}
			// The upper clamp comes before the lower one, so when the trimmed span is narrower
			// than the panels the scroll ends at trim[0].
			if(scrollPos > trim[1]-spectrogramPanelsDisplayWidth) {
				scrollPos = trim[1]-spectrogramPanelsDisplayWidth;
			}
			if(scrollPos < trim[0]) {
				scrollPos = trim[0];
			}
			spect.setScroll(scrollPos);
			//--------------------------------------------------
			if(needToScroll) {
				if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 100) {
					mPlaybackMarkerPos -= 7;
				} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 80) {
					mPlaybackMarkerPos -= 6;
				} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 60) {
					mPlaybackMarkerPos -= 5;
				} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 40) {
					mPlaybackMarkerPos -= 4;
				} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 20) {
					mPlaybackMarkerPos -= 3;
				} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos + 5) {
					mPlaybackMarkerPos -= 2;
				} else {
					--mPlaybackMarkerPos;
				}
			}
			//--------------------------------------------------
		} else {
			if(needToScroll && ableToScroll) {
				scrollPos = playbackPos - mPlaybackMarkerPos;
			} else {
				mPlaybackMarkerPos = playbackPos-scrollPos;
			}
			if(scrollPos > trim[1]-spectrogramPanelsDisplayWidth) {
				scrollPos = trim[1]-spectrogramPanelsDisplayWidth;
			}
			if(scrollPos < trim[0]) {
				scrollPos = trim[0];
			}
			spect.setScroll(scrollPos);
		}
		//-----------------------------------------------------
		drawSpectrogramPaused(canvas, (ableToScroll ? mPlaybackMarkerPos : -999999));
		Logger.indent(-1);
	}

	//---------------------------------------------------------
	private void drawSpectrogramPaused(Canvas canvas, int markerPosRelativeToDisplay)
	{
		//-----------------------------------------------------
		Spectrogram spect = mRecording.getSpectrogram();
		if(spect == null) {
			return;
		}
		int[] trim = spect.getTrim();
		int spectrogramDisplayWidth = mSpectrogramBounds.width();
		// With no panels there is nothing to draw. This return also keeps the clamp below from
		// using a zero width.
		if(mNumPanelsToDraw == 0) {
			return;
		}
		int totalDisplayWidth = spectrogramDisplayWidth*mNumPanelsToDraw;
		int scrollPosAtFirstPanel = spect.getScrollPos();
		if(scrollPosAtFirstPanel > trim[1]-totalDisplayWidth) {
			scrollPosAtFirstPanel = trim[1]-totalDisplayWidth;
		}
		if(scrollPosAtFirstPanel < trim[0]) {
			scrollPosAtFirstPanel = trim[0];
		}
		// Writes the clamped scroll back so later frames and touch handling start from a valid
		// position.
		spect.setScroll(scrollPosAtFirstPanel);
		for(int i=0; i<mNumPanelsToDraw; ++i) {
			drawSpectrogramPanelPaused(canvas, i, scrollPosAtFirstPanel, markerPosRelativeToDisplay);
		}
	}

	////////////////////////////////////////
	// Spectrogram Panel Drawing-----------
	////////////////////////////////////////
	//---------------------------------------------------------
	private void drawSpectrogramPanelPaused(Canvas canvas, int panelId, int scrollPosAtFirstPanel, int markerPosRelativeToDisplay)
	{
		//-----------------------------------------------------
		if(mOwner == null) {
			return;
		}
		Spectrogram spect = mRecording.getSpectrogram();
		if(spect == null) {
			return;
		}
		//-----------------------------------------------------
		int spectrogramDisplayWidth = mSpectrogramBounds.width();
		// Panels show consecutive stretches of the spectrogram. Panel 2 of 400 px panels starts
		// 800 columns after the first.
		int scrollPosThisPanel = scrollPosAtFirstPanel + panelId*spectrogramDisplayWidth;
		int spectrogramHeight = spect.getHeight();
		int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
		// At least one panel, so the division below never divides by zero.
		int numPanelsOnScreen = Math.max(mSpectrogramBounds.height()/spectrogramDrawnHeight, 1);
		int panelHeight = mSpectrogramBounds.height()/numPanelsOnScreen;
		int panelTop = 0;
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			panelTop = mSpectrogramBounds.top+(panelHeight)*panelId;
		} else {
			panelTop = mSpectrogramBounds.top+(spectrogramDrawnHeight)*(numPanelsOnScreen-1-panelId);
		}
		int panelBottom = panelTop+panelHeight;
		//-----------------------------------------------------
		int recordingLength = mRecording.getRecordingLength();
		int[] trim = spect.getTrim();
		// Columns left from this panel's start to the end of the trimmed spectrogram. The copy
		// width is limited to this.
		int numSpectraAfterScrollPos = spect.getNumSpectra()-(scrollPosThisPanel-trim[0]);
		if(recordingLength == 0 || numSpectraAfterScrollPos == 0) {
			return;
		}
		int playbackPos = mOwner.getPlayback().getCurrentPosition();
		playbackPos /= mRecording.getTransformHalfFrames();
		//-----------------------------------------------------
		Paint paint = mPaint;	
		paint.setStrokeWidth(0);
		//-----------------------------------------------------
		Rect spectSrcRect = new Rect(0, 0, 0, spectrogramHeight);
		Rect spectDstRect = new Rect(0, panelTop, 0, panelBottom);
		int drawWidth = Math.min(numSpectraAfterScrollPos, spectrogramDisplayWidth);
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			spectSrcRect.left = scrollPosThisPanel;
			spectSrcRect.right = spectSrcRect.left+drawWidth;
			spectDstRect.left = mSpectrogramBounds.left;
			spectDstRect.right = spectDstRect.left+drawWidth;
		} else {
			// When upside down, the source columns are counted back from the right end of the
			// bitmap.
			spectSrcRect.right = spect.getWidth() - scrollPosThisPanel;
			spectSrcRect.left = spectSrcRect.right - drawWidth;
			spectDstRect.right = mSpectrogramBounds.right;
			spectDstRect.left = spectDstRect.right - drawWidth;
		}
		canvas.drawBitmap(spect.getSpectrogramBM(), spectSrcRect, spectDstRect, null);
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			// Fills the part of the panel past the data with the palette's zero colour so old
			// pixels don't remain.
			if(spectDstRect.right != mSpectrogramBounds.right) {
				paint.setColor(spect.getColorScheme().mPalette[0]);	//Color zero
				spectDstRect.left = spectDstRect.right;
				spectDstRect.right = mSpectrogramBounds.right;
				canvas.drawRect(spectDstRect, paint);
			}
		} else {
			if(spectDstRect.left != mSpectrogramBounds.left) {
				paint.setColor(spect.getColorScheme().mPalette[0]);	//Color zero
				spectDstRect.right = spectDstRect.left;
				spectDstRect.left = mSpectrogramBounds.left;
				canvas.drawRect(spectDstRect, paint);
			}
		}
		//-----------------------------------------------------
		{
			if(markerPosRelativeToDisplay == -999999) {
				markerPosRelativeToDisplay = playbackPos-scrollPosAtFirstPanel;
			}
			// Moves the marker into this panel's frame. With 400 px panels, a marker at 650 falls
			// on panel 1 at x = 250 + left.
			markerPosRelativeToDisplay -= panelId*spectrogramDisplayWidth;
			markerPosRelativeToDisplay += mSpectrogramBounds.left;
			if(markerPosRelativeToDisplay >= mSpectrogramBounds.left && markerPosRelativeToDisplay < mSpectrogramBounds.right) {
				paint.setColor(spect.getPlaybackPosMarkColor());
				if(PreferencesActivity.mUseUpsideDownUI == false) {
					canvas.drawLine(markerPosRelativeToDisplay, panelTop, markerPosRelativeToDisplay, panelBottom, paint);
				} else {
					canvas.drawLine(spectrogramDisplayWidth-markerPosRelativeToDisplay, panelTop, spectrogramDisplayWidth-markerPosRelativeToDisplay, panelBottom, paint);
				}
			}
		}
		//-----------------------------------------------------
		int[] selection = spect.getSelection();
		// Draws nothing when there is no selection, including an end of -1.
		if(selection[1] > selection[0]) {
			if(PreferencesActivity.mUseUpsideDownUI == false) {
				spectDstRect.left = selection[0]-scrollPosThisPanel + mSpectrogramBounds.left;
				spectDstRect.right = selection[1]-scrollPosThisPanel + mSpectrogramBounds.left;
			} else {
				spectDstRect.right = spectrogramDisplayWidth - (selection[0]-scrollPosThisPanel) + mSpectrogramBounds.left;
				spectDstRect.left = spectrogramDisplayWidth - (selection[1]-scrollPosThisPanel) + mSpectrogramBounds.left;
			}
			if(spectDstRect.left < mSpectrogramBounds.left+spectrogramDisplayWidth && spectDstRect.right >= mSpectrogramBounds.left) {
				paint.setColor(spect.getSelectionColor());
				canvas.drawRect(spectDstRect, paint);
			}
		}
		//-----------------------------------------------------
		paint.setColor(spect.getColorScheme().mPalette[255]);	//Full intensity of this panel's color
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			canvas.drawLine(mSpectrogramBounds.left, panelTop, mSpectrogramBounds.right, panelTop, paint);
		} else {
			canvas.drawLine(mSpectrogramBounds.left, panelBottom, mSpectrogramBounds.right, panelBottom, paint);
		}
		//-----------------------------------------------------
		if(PreferencesActivity.mMarkAxes != 0) {
			int color = spect.getColorScheme().mPalette[255];
			color = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color));
			paint.setColor(color);
			paint.setStrokeWidth(0);
			paint.setAntiAlias(false);
			int[] oneSecTickMarks = spect.getOneSecTickMarks();
			if(oneSecTickMarks != null && oneSecTickMarks.length >= 2) {
				int oneSecTickMarkSpacing = oneSecTickMarks[1]-oneSecTickMarks[0];
				int minPixBetween = 20;
				//Double the tick step until drawn ticks are at least minPixBetween apart
				int jump = 1;
				// Doubles the tick step until drawn ticks are at least 20 px apart. A 6 px spacing
				// gives 6, 12, 24, so every 4th tick is drawn.
				for(int t=oneSecTickMarkSpacing; t<minPixBetween; t*=2) {
					jump*=2;
				}
				// binarySearch returns -(insertion point)-1 on a miss. This turns that into the
				// first tick at or after the panel start.
				int t = Arrays.binarySearch(oneSecTickMarks, scrollPosThisPanel);
				if(t < 0) {
					t = -t-1;
				}
				int overrun = t%oneSecTickMarks.length;
				// Rounds up to a multiple of jump, so the same absolute ticks are drawn on every
				// panel and scroll position.
				for(t=overrun; t%jump!=0; ++t) {
				}
				if(PreferencesActivity.mUseUpsideDownUI == false) {
					for(; t < oneSecTickMarks.length; t+=jump) {
						int tickMark = oneSecTickMarks[t];
						if(tickMark > scrollPosThisPanel+spectrogramDisplayWidth) {
							break;
						}
						int markPos = tickMark-scrollPosThisPanel + mSpectrogramBounds.left;
						canvas.drawLine(markPos, panelTop, markPos, panelBottom, paint);
					}
				} else {
					for(; t < oneSecTickMarks.length; t+=jump) {
						int tickMark = oneSecTickMarks[t];
						if(tickMark > scrollPosThisPanel+spectrogramDisplayWidth) {
							break;
						}
						int markPos = spectrogramDisplayWidth - (tickMark-scrollPosThisPanel) + mSpectrogramBounds.left;
						canvas.drawLine(markPos, panelTop, markPos, panelBottom, paint);
					}
				}
			}
			//mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm
			if(mSpectrogramFreqAxisLines != null) {
				drawFreqAxisLines(spect, panelId, panelBottom, panelTop, canvas);
			}
			//mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm
		}
	}

	/** Draw the horizontal axis lines (frequency markers) on the spectrogram. */
	private void drawFreqAxisLines(Spectrogram spect, int panelId, int panelBottom, int panelTop, Canvas canvas) {
		Paint paint = new Paint();
		int color = spect.getColorScheme().mPalette[255];		//Get the color used for the spectrogram,
		color = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color)); //but make it partially transparent so it fades into the background
		paint.setColor(color);
		paint.setStrokeWidth(0);				 				//A width of zero produces a one pixel hairline

		int left = mSpectrogramBounds.left;
		int right= mSpectrogramBounds.right;
		int y;
		int step = spect.getBinStep();
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			// Lines are measured up from the panel bottom, or down from the panel top when upside
			// down, and every step-th entry is drawn.
			for(int i=0; i < mSpectrogramFreqAxisLines.length; i+=step) {
				y = panelBottom - mSpectrogramFreqAxisLines[i];
				canvas.drawLine(left, y, right, y, paint);
			}
			if(mFreqAxisLabelCv != null) {
				canvas.drawBitmap(mFreqAxisLabelCv.mBM, 0, panelTop, null);
			}
			if((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5) && mIntensityLegendCv != null) {
				// The legend is drawn once, beside panel 0, and only for spectrum types 2 and 5.
				if(panelId == 0) {													//Put the intensity legend on the first panel
					canvas.drawBitmap(mIntensityLegendCv.mBM, 0, panelTop-mIntensityLegendCv.height(), null);
				}
			}
		} else {
			for(int i=0; i < mSpectrogramFreqAxisLines.length; i+=step) {
				y = panelTop + mSpectrogramFreqAxisLines[i];
				canvas.drawLine(left, y, right, y, paint);
			}
			if(mFreqAxisLabelCv != null) {
				canvas.drawBitmap(mFreqAxisLabelCv.mBM, mSpectrogramBounds.right - mFreqAxisLabelCv.width(), panelTop, null);
			}
			if((PreferencesActivity.mSpectrumType == 2 || PreferencesActivity.mSpectrumType == 5) && mIntensityLegendCv != null) {
				if(panelId == 0) {													//Put the intensity legend on the first panel
					canvas.drawBitmap(mIntensityLegendCv.mBM, 0, panelBottom+1, null);
				}
			}
		}
	}

	//---------------------------------------------------------
	public void resetPlaybackMarkerPos()
	{
		mPlaybackMarkerPos = -999999;
	}

	//---------------------------------------------------------
	public void scrollPlayback()	//Keep invalidating the spectrogram while playback runs
	{
		mNextDrawMode = NextDrawMode.PLAYBACK;
		resetPlaybackMarkerPos();
		(new Thread(new Runnable() {
			public void run() {
				while(mOwner.getState() == MainActivity.State.PLAYING
								|| mOwner.getState() == MainActivity.State.PLAYING_LOOP) {
					mOwner.runOnUiThread(new Runnable() {
						public void run() {
							invalidateCarefully(mSpectrogramBounds);
						}
					});
					try {
						Thread.sleep(10);
					} catch(Exception e) {
						MainActivity.dumpException(e);
					}
				}
			}
		})).start();
	}


	////////////////////////////////////////
	// Touch-------------------------------
	////////////////////////////////////////
	private boolean scroll(int x, int y, int distX, int distY)
	{
		boolean result = false;
		boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;
		if(mOwner.getState() == MainActivity.State.PAUSED) {
			if(mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				Spectrogram spect = mRecording.getSpectrogram();
				if(spect == null || spect.empty()) {
					return result;
				}
				// The drag is mirrored in the upside-down UI so content follows the finger.
				if(spect.scroll(rightSideUp ? distX : -distX, mSpectrogramBounds.width())) {
					invalidateCarefully(mSpectrogramBounds);
					result = true;
				} else {
					// A failed scroll cancels any pending fling message (what 1 means), which
					// stops the fling chain.
					mHandler.removeMessages(1);
				}
			} else if(mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
				// fling() passes x = -1, so flings never move the playback position.
				if(x >= 0) {
					Spectrogram spect = mRecording.getSpectrogram();
					if(spect == null || spect.empty()) {
						return result;
					}
					//---------------------------------
					int scrollPos = spect.getScrollPos();
					int spectLocation = scrollPos + x;
					// Scales the touched column by getNumSpectrumBins()-1 before passing it to
					// movePosTo.
					spectLocation *= mRecording.getNumSpectrumBins()-1;
					mOwner.getPlayback().movePosTo(spectLocation);
					invalidateCarefully(mSpectrogramBounds);
					result = true;
				}
			} else if(mOwner.getTouchMode() == MainActivity.TouchMode.SELECT) {
			}
		} else if(mOwner.getState() == MainActivity.State.RECORDING_FOREVER || mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			if(mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
			} else if (mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
			}
		}
		return result;
	}

	private void fling(int x, int y)
	{
		if(mOwner.getState() == MainActivity.State.PAUSED) {
			if(mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				// A setting of 10 gives a divisor of 21, so a fling of 2100 scrolls 100 px per
				// step.
				float flingSensitivity = (30-PreferencesActivity.mInvFlingSensitivity+1);
				boolean success = scroll(-1, -1, Math.round(x/flingSensitivity), Math.round(y/flingSensitivity));
				if(success) {
					if(Math.abs(x) > flingSensitivity || Math.abs(y) > flingSensitivity) {
						// Compound assignment truncates to int. 2100 becomes 1890, and the chain
						// stops once both values fall to the divisor or below.
						x *= 0.9;
						y *= 0.9;
						mHandler.sendMessageDelayed(mHandler.obtainMessage(1, x, y), 50L);
					}
				}
				invalidateCarefully(mSpectrogramBounds);
			} else if(mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
			} else if(mOwner.getTouchMode() == MainActivity.TouchMode.SELECT) {
			}
		} else if(mOwner.getState() == MainActivity.State.RECORDING_FOREVER || mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
		} else if (mOwner.getState() == MainActivity.State.PLAYING || mOwner.getState() == MainActivity.State.PLAYING_LOOP) {
		}
	}


	////////////////////////////////////////
	// Debug-------------------------------
	////////////////////////////////////////
	private void processTapInSlowMsg(int x, int y, int numTaps)
	{
		// The flag is static, so toggling it affects every MainView.
		mShowSlowMsg = !mShowSlowMsg;
	}
}
