package com.valdario.android.wildspectramobilelite;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;
import java.util.Arrays;
import java.util.List;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * 8 px scaled by screen density, so a density of 2 gives 16 px.
	 */
	public final int FREQ_AXIS_LABEL_TEXT_SIZE		= (int)(8*mScreenDensityScale);

	private MainActivity mOwner						= null;
	
	private Recording mRecording					= null;

	protected double mHalfTransformsPerSec			= 0.0;
	protected double mNextSpectrumDrawPos			= -1.0;
	protected long mTimeOfLastDrawMS				= 0L;
	private boolean mNeedToShowBlackSpectrogramToast	= true;
	
	private Paint mPaint							= null;
	
	private int[] mSpectrumFreqAxisLines			= null;
	private float[] mSpectrumFreqAxisFreqs			= null;
	private int[] mSpectrogramFreqAxisLines			= null;
	
	private Rect mSpectrumBounds;
	private Rect mSpectrogramBounds;

	/**
	 * Draws the current spectrum bars, the baseline and the optional frequency axis into
	 * mSpectrumBounds. Nothing is drawn without an owner.
	 */
	private void drawSpectrum(Canvas c)
	{
		if (mOwner == null)
			return;

		int w = mSpectrumBounds.width();

		//Draw background
		mPaint.setColor(0xFFFFFFFF);
		c.drawRect(mSpectrumBounds, mPaint);

		//Draw x-axis line
		mPaint.setColor(0xFF00DDDD);
		mPaint.setStrokeWidth(0);
		int base;
		if (!PreferencesActivity.mUseUpsideDownUI)
		{
			base = mSpectrumBounds.bottom;
			// Rect bottom is exclusive, so the axis goes one pixel inside the bounds.
			c.drawLine(mSpectrumBounds.left, base-1, mSpectrumBounds.right, base-1, mPaint);
		}
		else
		{
			base = mSpectrumBounds.top;
			c.drawLine(mSpectrumBounds.left, base+1, mSpectrumBounds.right, base+1, mPaint);
		}
		
		int maxBarHeight = mSpectrumBounds.height();
		if (PreferencesActivity.mDoublePrecisionFloats == 0)
		{
			//Draw some bars
			if (mRecording.mSpectrumMethod == 0)
			{
				float temp[];
				//Spectrum types 3, 4 and 5 show octave bands
				if (PreferencesActivity.mSpectrumType != 3
					&& PreferencesActivity.mSpectrumType != 4
					&& PreferencesActivity.mSpectrumType != 5)
				{
					temp = mRecording.getSpectrumf();
				}
				else
				{
					temp = mRecording.getOctaveBands();
				}
				if (temp == null)
				{
					return;
				}
				int n = temp.length;
				float width = (float)w / n;
				// Types 2 and 5 scale so mMaxDB fills the height. A height of 200 with a max of
				// 100 gives 2 px per unit; other types divide by mInvGain.
				float scalar = 1.0f/PreferencesActivity.mInvGain;
				if (PreferencesActivity.mSpectrumType == 2
						|| PreferencesActivity.mSpectrumType == 5)
					scalar = (float)maxBarHeight/(float)PreferencesActivity.mMaxDB;
				mPaint.setColor(0xFF008080);
				float x;
				int bar;
				if (PreferencesActivity.mSpectrumType != 3
					&& PreferencesActivity.mSpectrumType != 4
					&& PreferencesActivity.mSpectrumType != 5)
				{
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						for (int i=0; i<n; ++i)
						{
							// Round half up, and cap at the bounds height.
							bar = (int)(temp[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							x = i*width;
							c.drawRect(x, base-bar, x+width, base, mPaint);
						}
					}
					else
					{
						for (int i=0; i<n; ++i)
						{
							bar = (int)(temp[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							// Upside down, the bars are mirrored so that bar 0 sits at the right
							// edge and grows downward from the top.
							x = (float)((w-1) - i*width);
							c.drawRect(x-width, base, x, base+bar, mPaint);
						}
					}
				}
				else
				{
					List<float[]> primaries = mRecording.getOctaveBandPrimaries();
					int primariesSize = primaries.size();
					int primaryIndex;
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						primaryIndex = 0;
						mPaint.setColor(0xFF008080);
						for (int i=0; i<n; ++i)
						{
							// Bar 0 is red, and every bar after it is teal unless it is a primary.
							if (i == 0)
							{
								mPaint.setColor(0xFFFF0000);
							}
							else if (i == 1)
							{
								mPaint.setColor(0xFF008080);
							}
							
							if (primaryIndex < primariesSize)
							{
								// Each primary band bar is purple, then the color resets and the
								// next primary is awaited. This needs the primaries ascending by
								// their first element, or later ones are never matched.
								if (i == primaries.get(primaryIndex)[0])
									mPaint.setColor(0xFF800080);
							}
							bar = (int)(temp[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							x = i*width;
							c.drawRect(x, base-bar, x+width, base, mPaint);
							
							if (primaryIndex < primariesSize)
							{
								if (i == primaries.get(primaryIndex)[0])
								{
									mPaint.setColor(0xFF008080);
									++primaryIndex;
								}
							}
						}
					}
					else
					{
						primaryIndex = 0;
						mPaint.setColor(0xFF008080);
						for (int i=0; i<n; ++i)
						{
							if (i == 0)
							{
								mPaint.setColor(0xFFFF0000);
							}
							else if (i == 1)
							{
								mPaint.setColor(0xFF008080);
							}
							
							if (primaryIndex < primariesSize)
							{
								if (i == primaries.get(primaryIndex)[0])
									mPaint.setColor(0xFF800080);
							}
							bar = (int)(temp[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							x = (float)((w-1) - i*width);
							c.drawRect(x-width, base, x, base+bar, mPaint);
							
							if (primaryIndex < primariesSize)
							{
								if (i == primaries.get(primaryIndex)[0])
								{
									mPaint.setColor(0xFF008080);
									++primaryIndex;
								}
							}
						}
					}
				}
			}
			else
			{
				int temp[] = mRecording.getSpectrumQuant();
				if (temp == null)
					return;
				int n = temp.length;
				float width = (float)w / n;
				// Quantized values are on a 0 to 255 scale, so 256 would fill the whole height.
				float scalar = (float)maxBarHeight / 256.0f;
				mPaint.setColor(0xFF008080);
				float x;
				int bar;
				if (!PreferencesActivity.mUseUpsideDownUI)
				{
					for (int i=0; i<n; ++i)
					{
						bar = (int)(temp[i]*scalar+.5f);
						if (bar > maxBarHeight)
							bar = maxBarHeight;
						x = i*width;
						c.drawRect(x, base-bar, x+width, base, mPaint);
					}
				}
				else
				{
					for (int i=0; i<n; ++i)
					{
						bar = (int)(temp[i]*scalar+.5f);
						if (bar > maxBarHeight)
							bar = maxBarHeight;
						x = (float)((w-1) - i*width);
						c.drawRect(x-width, base, x, base+bar, mPaint);
					}
				}
			}
		}
		
		if (PreferencesActivity.mMarkAxes != 0 && mSpectrumFreqAxisLines != null)
		{
			mPaint.setColor(0xFF000000);
			mPaint.setStrokeWidth(0);
			// The label size grows at half the UI scalar's rate: scalar 1 gives 1x, and 3 gives
			// 2x.
			mPaint.setTextSize(FREQ_AXIS_LABEL_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+.5f));
			float lineSpacing = 2 + mPaint.getTextSize();
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				for (int i=0; i<mSpectrumFreqAxisLines.length; ++i)
				{
					// -1 marks an axis line that is not drawn.
					if (mSpectrumFreqAxisLines[i] == -1)
						continue;
					int line = mSpectrumBounds.left + mSpectrumFreqAxisLines[i];
					float axisFreq = mSpectrumFreqAxisFreqs[i];
					String text = "";
					if (axisFreq >= 10000)
						text = DecFmt.d2s(axisFreq/1000, -1, 1)+"kHz";
					else if (axisFreq >= 1000)
						text = DecFmt.d2s(axisFreq/1000, -1, 1)+"kHz";
					else if (axisFreq >= 100)
						text = DecFmt.d2s(axisFreq, -1, 0)+"Hz";
					else if (axisFreq >= 10)
						text = DecFmt.d2s(axisFreq, -1, 1)+"Hz";
					else
						text = DecFmt.d2s(axisFreq, -1, 1)+"Hz";
					// Lines are drawn without anti-aliasing so they stay crisp, and text is drawn
					// with it.
					mPaint.setAntiAlias(false);
					c.drawLine(line, mSpectrumBounds.top, line, mSpectrumBounds.bottom, mPaint);
					mPaint.setAntiAlias(true);
					c.drawText(text, line+2, mSpectrumBounds.top+lineSpacing, mPaint);
				}
			}
			else
			{
				// The upside-down layout draws only mirrored lines, with no labels.
				mPaint.setAntiAlias(false);
				final int w2 = w-1;
				for (int i=0; i<mSpectrumFreqAxisLines.length; ++i)
				{
					if (mSpectrumFreqAxisLines[i] == -1)
						continue;
					int line = w2 - mSpectrumFreqAxisLines[i];
					c.drawLine(line, mSpectrumBounds.top, line, mSpectrumBounds.bottom, mPaint);
				}
			}
		}
	}
	
	/**
	 * Draws the visible window of the spectrogram bitmap, following playback time, plus time ticks
	 * and frequency lines.
	 */
	private void drawSpectrogramRecording(Canvas c)
	{
		final Spectrogram spectrogram = mRecording.getSpectrogram();
		if (spectrogram == null)
			return;
		
		mOwner.getState();

		final int recordingPos = spectrogram.getNextSpectrumPos();

		final long currTimeMS = System.currentTimeMillis();
		// On the first draw the elapsed time counts as zero, so the position does not jump.
		if (mTimeOfLastDrawMS == 0)
			mTimeOfLastDrawMS = currTimeMS;
		final long timeSinceLastDrawMS = currTimeMS - mTimeOfLastDrawMS;
		mTimeOfLastDrawMS = currTimeMS;

		// Advance the draw position by the elapsed time times the half-transform rate. For
		// example, at 40 per second and 50 ms elapsed, it moves 2 columns.
		final double numHalfTransformsTranspired = ((double)timeSinceLastDrawMS) / (1000.0 / mHalfTransformsPerSec);
		mNextSpectrumDrawPos += numHalfTransformsTranspired;
		// Step back by whole columns, keeping the fraction, so the draw position never leads the
		// newest recorded column by more than half a column. The rounding below then never passes
		// recordingPos.
		while (mNextSpectrumDrawPos > recordingPos+0.5)
			mNextSpectrumDrawPos -= 1.0;

		int nextSpectrumDrawPosint = (int)Math.round(mNextSpectrumDrawPos);
		final int spectrogramViewWidth = mSpectrogramBounds.width();
		// sx is the bitmap column at the left edge of the view. While it is negative, a non-looped
		// recording pins it to 0, and a looped one wraps it: position 100, view 300 and bitmap
		// 1000 give 800.
		int sx = (nextSpectrumDrawPosint) - spectrogramViewWidth;
		if (sx < 0)
		{
			if (!spectrogram.getLooped())
				sx = 0;
			else
				sx += spectrogram.getWidth();
		}
		spectrogram.setScroll(sx);
		
		//Draw x-axis line
		mPaint.setColor(0xFF00DDDD);
		mPaint.setStrokeWidth(0);
		if (!PreferencesActivity.mUseUpsideDownUI)
			c.drawLine(mSpectrogramBounds.left, mSpectrogramBounds.top-1, mSpectrogramBounds.right, mSpectrogramBounds.top-1, mPaint);
		else
			c.drawLine(mSpectrogramBounds.left, mSpectrogramBounds.bottom, mSpectrogramBounds.right, mSpectrogramBounds.bottom, mPaint);

		final int cropXLP = nextSpectrumDrawPosint;
		final int spectrogramRecordingWidth = spectrogram.getWidth();
		Rect src = new Rect(0, 0, 0, spectrogram.getHeight());
		Rect dst = new Rect(0, mSpectrogramBounds.top, 0, mSpectrogramBounds.bottom);
		// The help toast shows at most once, after more than 5 seconds of spectra. That is 200
		// half transforms at 0.025 s each.
		if (PreferencesActivity.mShowOccasionalHelpMsgs != 0
				&& mNeedToShowBlackSpectrogramToast
				&& spectrogram.getNextSpectrumPosWithUnrolledLoops() > (int)Math.round(5.0 / mRecording.getHalfTransformDurationSecs()))
		{
			mOwner.showToast("If the spectrogram is solid black and" +
					" increasing the gain doesn't help, reduce the" +
					" max-recording-duration preference setting.", true);
			mNeedToShowBlackSpectrogramToast = false;
		}
		// The recording has not yet filled the view, so its columns go from the start edge and the
		// rest is filled with palette entry 0.
		if (cropXLP <= spectrogramViewWidth && !spectrogram.getLooped())
		{
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				//Draw normal half
				final int normalWidth = cropXLP;
				src.left = 0;
				src.right = normalWidth;
				if (src.width() > 0)
				{
					dst.left = mSpectrogramBounds.left;
					dst.right = mSpectrogramBounds.left + src.width();
					c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
				}
				//Clear the remaining blank region to the "off" color:
				dst.left = dst.right;
				dst.right = mSpectrogramBounds.right;
				mPaint.setColor(spectrogram.getColorScheme().mPalette[0]);
				c.drawRect(dst, mPaint);
			}
			else
			{
				src.right = spectrogramRecordingWidth;
				src.left = spectrogramRecordingWidth - cropXLP;
				if (src.width() > 0)
				{
					dst.right = mSpectrogramBounds.right;
					dst.left = mSpectrogramBounds.right - src.width();
					c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
				}
				//Clear the remaining blank region to the "off" color:
				dst.right = dst.left;
				dst.left = mSpectrogramBounds.left;
				mPaint.setColor(spectrogram.getColorScheme().mPalette[0]);
				c.drawRect(dst, mPaint);
			}
		}
		else
		{
			//Draw looped half
			final int normalCropWidth = (cropXLP >= spectrogramViewWidth ? spectrogramViewWidth : cropXLP);
			int loopedCropWidth = spectrogramViewWidth - normalCropWidth;
			// A bitmap narrower than the view has fewer older columns than the gap, so the looped
			// part shrinks by the shortfall.
			if (spectrogramRecordingWidth < spectrogramViewWidth)
				loopedCropWidth -= spectrogramViewWidth - spectrogramRecordingWidth;
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				final Bitmap screenFillSpectrogramBM = spectrogram.getScreenFillSpectrogramBM();
				if (screenFillSpectrogramBM == null)
				{
					src.left = cropXLP-normalCropWidth;
					src.right = cropXLP;
					if (src.width() > 0)
					{
						dst.left = mSpectrogramBounds.right - src.width();
						dst.right = mSpectrogramBounds.right;
						c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
					}
					src.left = spectrogramRecordingWidth-loopedCropWidth;
					src.right = spectrogramRecordingWidth;
					if (src.width() > 0)
					{
						dst.left = mSpectrogramBounds.left;
						dst.right = mSpectrogramBounds.left + src.width();
						c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
					}
				}
				else
				{
					src.left = 0;
					src.right = screenFillSpectrogramBM.getWidth();
					dst.left = 0;
					dst.right = src.width();
					c.drawBitmap(screenFillSpectrogramBM, src, dst, null);
				}
			}
			else
			{
				final Bitmap screenFillSpectrogramBM = spectrogram.getScreenFillSpectrogramBM();
				if (screenFillSpectrogramBM == null)
				{
					src.right = spectrogramRecordingWidth-cropXLP+normalCropWidth;
					src.left = spectrogramRecordingWidth - cropXLP;
					if (src.width() > 0)
					{
						dst.right = mSpectrogramBounds.left + src.width();
						dst.left = mSpectrogramBounds.left;
						c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
					}
					src.right = loopedCropWidth;
					src.left = 0;
					if (src.width() > 0)
					{
						dst.right = mSpectrogramBounds.right;
						dst.left = mSpectrogramBounds.right - src.width();
						c.drawBitmap(spectrogram.getSpectrogramBM(), src, dst, null);
					}
				}
				else
				{
					src.left = 0;
					src.right = screenFillSpectrogramBM.getWidth();
					dst.left = 0;
					dst.right = src.width();
					c.drawBitmap(screenFillSpectrogramBM, src, dst, null);
				}
			}
		}
		
		if (PreferencesActivity.mMarkAxes != 0)
		{
			// Axis marks use the palette's top color at alpha 0xc0, so the spectrogram shows
			// through.
			int markColor = spectrogram.getColorScheme().mPalette[0xFF];
			markColor = Color.argb(0xc0, Color.red(markColor), Color.green(markColor), Color.blue(markColor));
			mPaint.setColor(markColor);
			mPaint.setStrokeWidth(0);
			mPaint.setAntiAlias(false);

			int[] oneSecTickMarks = spectrogram.getOneSecTickMarks();
			if (oneSecTickMarks != null && oneSecTickMarks.length >= 2)
			{
				int oneSecTickMarkDist = oneSecTickMarks[1]-oneSecTickMarks[0];	//Spacing between one-second ticks
				if (!spectrogram.getLooped())
				{
					int tickInc = 1;
					// Double the spacing until ticks are at least 20 px apart, keeping every
					// tickInc-th tick. A spacing of 6 becomes 24 with tickInc 4.
					while (oneSecTickMarkDist < 20)
					{
						oneSecTickMarkDist *= 2;
						tickInc *= 2;
					}
					
					// This needs oneSecTickMarks in ascending order. A miss returns -(insertion
					// point)-1, which gives the first tick at or after sx, and an index past the
					// end wraps to 0.
					int i = Arrays.binarySearch(oneSecTickMarks, sx);
					if (i < 0)
						i = -i-1;
					i = i % oneSecTickMarks.length;
					// Round up to a multiple of tickInc so the same ticks stay chosen while
					// scrolling.
					while (i % tickInc != 0)
						++i;
					int x;
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						while (i < oneSecTickMarks.length)
						{
							x = oneSecTickMarks[i];
							i += tickInc;
							// Stop at the first tick past the right edge. A tick left of sx counts
							// as wrapped, one bitmap width further on.
							if ((x >= sx && x > sx+spectrogramViewWidth) || (x < sx && x+spectrogramRecordingWidth > sx+spectrogramViewWidth))
								break;
							if (x < sx)
								x += spectrogramRecordingWidth;
							x -= sx;
							x += mSpectrogramBounds.left;
							c.drawLine(x, mSpectrogramBounds.top, x, mSpectrogramBounds.bottom, mPaint);
						}
					}
					else
					{
						while (i < oneSecTickMarks.length)
						{
							x = oneSecTickMarks[i];
							i += tickInc;
							if ((x >= sx && x > sx+spectrogramViewWidth) || (x < sx && x+spectrogramRecordingWidth > sx+spectrogramViewWidth))
								break;
							if (x < sx)
								x += spectrogramRecordingWidth;
							x -= sx;
							x = (spectrogramViewWidth-x);
							x += mSpectrogramBounds.left;
							c.drawLine(x, mSpectrogramBounds.top, x, mSpectrogramBounds.bottom, mPaint);
						}
					}
				}
				else
				{
					final double oneSpectrumDurSecs = spectrogram.getOneSpectrumDurationSecs();
					double spectraPerSec = 1.0 / oneSpectrumDurSecs;
					double fractDistBetweenTicks = spectraPerSec;
					while (oneSecTickMarkDist < 20)
					{
						oneSecTickMarkDist *= 2;
						fractDistBetweenTicks *= 2;
					}
					// The fraction of a second at the newest column, in columns, shifts the ticks
					// onto whole seconds. cropXLP 130 at 0.025 s per spectrum is 3.25 s, which
					// gives an offset of 10.
					double nextSpectrumTime = cropXLP * oneSpectrumDurSecs;
					int loopOffset = (int)((nextSpectrumTime-Math.floor(nextSpectrumTime)) * (double)spectraPerSec);
					if (spectrogram.getScreenFillSpectrogramBM() != null)
						loopOffset = 0;
					int x;
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						// Ticks go from the right edge leftward, one every fractDistBetweenTicks
						// columns.
						for (double i=spectrogramViewWidth-1; i>=0; i-=fractDistBetweenTicks)
						{
							int j = (int)Math.round(i) - loopOffset;
							j += mSpectrogramBounds.left;
							c.drawLine(j, mSpectrogramBounds.top, j, mSpectrogramBounds.bottom, mPaint);
						}
					}
					else
					{
						for (double i=spectrogramViewWidth-1; i>=0; i-=fractDistBetweenTicks)
						{
							x = (int)Math.round(i) - loopOffset;
							x = (spectrogramViewWidth-x);
							x += mSpectrogramBounds.left;
							c.drawLine(x, mSpectrogramBounds.top, x, mSpectrogramBounds.bottom, mPaint);
						}
					}
				}
			}
			if (mSpectrogramFreqAxisLines != null)
				drawFreqAxisLines(spectrogram, 0, mSpectrogramBounds.bottom, mSpectrogramBounds.top, c);
		}
	}
}
