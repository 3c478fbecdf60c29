package com.valdario.android.wildspectramobilelite;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;
import java.util.List;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private static Logger mLogger = new Logger("MV");
	public final int FREQ_AXIS_LABEL_TEXT_SIZE = (int)(8*mScreenDensityScale);
	public final int INTENSITY_LEGEND_TEXT_SIZE = (int)(7*mScreenDensityScale);

	private MainActivity mOwner = null;

	private Recording mRecording = null;

	/**
	 * Pairs a bitmap with a canvas that draws into it. The two-argument constructor uses RGB_565,
	 * which has no alpha channel, so its content is always opaque.
	 */
	public static class BitmapCanvas {
		Bitmap mBM = null;
		Canvas mCV = null;

		public BitmapCanvas(int w, int h) {
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, Config.RGB_565));
		}

		public BitmapCanvas(int w, int h, Config config) {
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, config));
		}

		public int width() {
			// Returns -1 when no canvas exists.
			return mCV!=null ? mCV.getWidth() : -1;
		}

		public int height() {
			return mCV!=null ? mCV.getHeight() : -1;
		}
	}

	private BitmapCanvas mFreqAxisLabelCv = null;
	private BitmapCanvas mIntensityLegendCv = null;
	private int mSpectrogramHeight = 0;

	private int[] mSpectrumFreqAxisLines = null;
	private float[] mSpectrumFreqAxisFreqs = null;
	private int[] mSpectrogramFreqAxisLines = null;
	private float[] mSpectrogramFreqAxisFreqs = null;

	private Rect mSpectrumBounds;
	private Rect mSpectrogramBounds;

	private void setupFreqAxisLabel() {
		mFreqAxisLabelCv = null;
		if (Integer.valueOf(PreferencesActivity.mShowSpectrogram) == 0) {
			return;
		}
		try {
			Spectrogram.ColorScheme colorScheme = Spectrogram.generateSpectrogramPalette();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// The UI scalar maps to a text-size factor of scalar/2+0.5, so 1 gives 1.0 and 3 gives
			// 2.0.
			paint.setTextSize(FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f));
			final int labelWidth = determineFrequencyAxisLabelWidth(FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f));
			// ARGB_4444 keeps the transparent background, so only the boxes and text cover the
			// spectrogram.
			mFreqAxisLabelCv = new BitmapCanvas(labelWidth, mSpectrogramBounds.height(), Config.ARGB_4444);
			mFreqAxisLabelCv.mCV.drawColor(Color.TRANSPARENT);
			for (int i=0; i < mSpectrogramFreqAxisLines.length; ++i) {
				if (mSpectrogramFreqAxisLines[i] != -1) {
					final float markPos = mSpectrogramHeight - mSpectrogramFreqAxisLines[i] + FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f) / 2.f - 1.f;

					final float frequencyHz = mSpectrogramFreqAxisFreqs[i];
					String frequencyStr;
					if (frequencyHz >= 10000.f) {
						frequencyStr = DecFmt.d2s(frequencyHz/1000.f, -1, 1) + "kHz";
					}
					else if (frequencyHz >= 1000.f) {
						frequencyStr = DecFmt.d2s(frequencyHz/1000.f, -1, 1) + "kHz";
					}
					else if (frequencyHz >= 100.f) {
						frequencyStr = DecFmt.d2s(frequencyHz, -1, 0) + "Hz";
					}
					else if (frequencyHz >= 10.f) {
						frequencyStr = DecFmt.d2s(frequencyHz, -1, 1) + "Hz";
					}
					else {
						frequencyStr = DecFmt.d2s(frequencyHz, -1, 1) + "Hz";
					}
					final float strWidth = paint.measureText(frequencyStr);

					// The box uses palette entry 0 and the text uses entry 255, so they take the
					// two ends of the palette.
					paint.setColor(colorScheme.mPaints[0].getColor());
					Rect r = new Rect();
					// The text bounds are relative to the baseline, with a negative top. Shifting
					// them by markPos moves the box onto the drawn text, and the extra pixel on
					// each side pads it. The box spans the full label width.
					paint.getTextBounds(frequencyStr, 0, frequencyStr.length(), r);
					r.left = 0;
					r.right = labelWidth;
					r.top   += markPos-1.f;//Expand vertically
					r.bottom+= markPos+1.f;//Expand
					mFreqAxisLabelCv.mCV.drawRect(r, paint);

					paint.setColor(colorScheme.mPaints[255].getColor());
					mFreqAxisLabelCv.mCV.drawText(frequencyStr, labelWidth-2-strWidth, markPos, paint);
				}
			}

			// The label is rotated 180 degrees about its centre into a new bitmap of the same
			// format, and that bitmap replaces the old one.
			if (PreferencesActivity.mUseUpsideDownUI) {
				BitmapCanvas temp = new BitmapCanvas(mFreqAxisLabelCv.width(), mFreqAxisLabelCv.height(), Config.ARGB_4444);
				Matrix mRotationMatrix = new Matrix();
				mRotationMatrix.setRotate(180f, mFreqAxisLabelCv.width()/2.f, mFreqAxisLabelCv.height()/2.f);
				temp.mCV.drawBitmap(mFreqAxisLabelCv.mBM, mRotationMatrix, null);
				mFreqAxisLabelCv = temp;
			}
		} catch (OutOfMemoryError e) {
			mFreqAxisLabelCv = null;
			mLogger.v(0, "setupFreqAxisLabel", "OUT OF MEMORY");
			mOwner.showToast("Failed to create frequency-axis-label due to out-of-memory error", true);
		}
	}

	public void setupIntensityLegend() {
		mIntensityLegendCv = null;
		// The legend is built only when the spectrogram is shown and the spectrum type is 2 or 5.
		if (Integer.valueOf(PreferencesActivity.mShowSpectrogram) == 0 ||
				(PreferencesActivity.mSpectrumType != 2 && PreferencesActivity.mSpectrumType != 5)) {
			return;
		}
		try {
			final int viewWidth = getWidth();

			Spectrogram.ColorScheme colorScheme = Spectrogram.generateSpectrogramPalette();
			mIntensityLegendCv = new BitmapCanvas(viewWidth, (int)(INTENSITY_LEGEND_TEXT_SIZE * (PreferencesActivity.mUIScalar*0.65f+0.35f) + 1));
			mIntensityLegendCv.mCV.drawColor(Color.WHITE);
			for (int i=0; i < mIntensityLegendCv.width(); ++i) {
				int colorIdx = Math.round(i * (256 / (float)mIntensityLegendCv.width()));
				// The last column can round up to 256, e.g. width 1000 gives 999*0.256 = 255.744,
				// which rounds to 256. The clamp keeps the index inside the 256-entry palette.
				if (colorIdx > 255) {
					colorIdx = 255;
				}
				mIntensityLegendCv.mCV.drawLine(i, 0, i, mIntensityLegendCv.height()+1, colorScheme.mPaints[colorIdx]);
			}

			final Paint paint = new Paint();
			final float textSize = INTENSITY_LEGEND_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f);
			final float centerYshift = PreferencesActivity.mUIScalar/2.f+0.5f;
			paint.setTextSize(textSize);
			paint.setAntiAlias(true);
			int dB;
			String dBStr;
			float strWidth;
			int colorIdx;
			float[] hsv = new float[3];

			dB = PreferencesActivity.mMaxMaxDB - PreferencesActivity.mMaxDB;
			// The "-" is left off when dB is 0, so the label never reads "-0dB". With mMaxMaxDB
			// 120 and mMaxDB 100, the labels from right to left read -20, -45, -70, -95 and -120
			// dB.
			dBStr = (dB != 0 ? "-" : "") + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = Math.round(255 * (256/(float)mIntensityLegendCv.width()));
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			// Dark palette colours (HSV value below 0.5) get white text and light ones get black.
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, mIntensityLegendCv.width()-strWidth-1, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.25f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = Math.round(192 * (256/(float)mIntensityLegendCv.width()));
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, Math.round(mIntensityLegendCv.width()*0.75f)-strWidth/2, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.5f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = Math.round(128 * (256/(float)mIntensityLegendCv.width()));
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, Math.round(mIntensityLegendCv.width()*0.5f)-strWidth/2, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.75f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = Math.round(64 * (256/(float)mIntensityLegendCv.width()));
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, Math.round(mIntensityLegendCv.width()*0.25f)-strWidth/2, textSize-centerYshift, paint);

			dBStr = "-" + PreferencesActivity.mMaxMaxDB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = 0;
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, 1, textSize-centerYshift, paint);
			
			if (PreferencesActivity.mUseUpsideDownUI) {
				BitmapCanvas temp = new BitmapCanvas(mIntensityLegendCv.width(), mIntensityLegendCv.height());
				Matrix mRotationMatrix = new Matrix();
				mRotationMatrix.setRotate(180f, mIntensityLegendCv.width()/2.f, mIntensityLegendCv.height()/2.f);
				temp.mCV.drawBitmap(mIntensityLegendCv.mBM, mRotationMatrix, null);
				mIntensityLegendCv = temp;
			}
		} catch (OutOfMemoryError e) {
			mIntensityLegendCv = null;
			mLogger.v(0, "setupIntensityLegend", "OUT OF MEMORY");
			mOwner.showToast("Failed to create intensity-legend due to out-of-memory error", true);
		}
	}

	public void setupAxisMarkings() {
		if (PreferencesActivity.mSpectrumType == 3 ||
				PreferencesActivity.mSpectrumType == 4 ||
				PreferencesActivity.mSpectrumType == 5) {
			// This path needs mFrequencyMarkSpacing of at least 1000. Below that, spacing is 0 and
			// the modulo below throws ArithmeticException.
			final int spacing = PreferencesActivity.mFrequencyMarkSpacing / 1000;
			final int numBins = mRecording.getNumSpectrogramBins();
			final float barWidth = (float) mSpectrumBounds.width() / numBins;
			final float barHalfWidth = barWidth / 2;

			final List<float[]> octaveBandPrimaries = mRecording.getOctaveBandPrimaries();
			final int numPrimaries = octaveBandPrimaries.size();
			int offset = 0;
			int i;
			for (i=0; i < numPrimaries; ++i) {
				if (octaveBandPrimaries.get(i)[1] == PreferencesActivity.mBaseOctaveFrequency) {
					// Marks fall on every spacing-th band counted from the base-octave band. With
					// spacing 3 and the base at index 7, offset is 1, so marks go at 1, 4, 7 and
					// 10. If no band matches, offset stays 0.
					offset = i%spacing;
					break;
				}
			}
			mSpectrumFreqAxisLines = new int[numPrimaries];
			mSpectrumFreqAxisFreqs = new float[numPrimaries];
			for (i=0; i < numPrimaries; ++i) {
				if ((i-offset)%spacing != 0) {
					// A -1 entry means no mark here; the label drawing skips it.
					mSpectrumFreqAxisLines[i] = -1;
					continue;
				}
				final int band = (int) octaveBandPrimaries.get(i)[0];
				final float bandCenterFreq = octaveBandPrimaries.get(i)[1];
				mSpectrumFreqAxisFreqs[i] = bandCenterFreq;
				// The mark sits at the centre of the band's bar.
				final int line = Math.round(band * barWidth + barHalfWidth);
				mSpectrumFreqAxisLines[i] = line;
			}

			final float binHeight = (float) mSpectrogramHeight / numBins;
			final float binHalfHeight = binHeight / 2;
			mSpectrogramFreqAxisLines = new int[numPrimaries];
			mSpectrogramFreqAxisFreqs = new float[numPrimaries];
			for (i=0; i < numPrimaries; ++i) {
				if ((i-offset)%spacing != 0) {
					mSpectrogramFreqAxisLines[i] = -1;
					continue;
				}
				final int band = (int) octaveBandPrimaries.get(i)[0];
				final float bandCenterFreq = octaveBandPrimaries.get(i)[1];
				mSpectrogramFreqAxisFreqs[i] = bandCenterFreq;
				final int line = Math.round(band * binHeight + binHalfHeight);
				mSpectrogramFreqAxisLines[i] = line;
			}

			// This must run after the spectrogram line arrays are filled, because the label is
			// drawn from them.
			setupFreqAxisLabel();
		}
		else {
			final float nyquistFreq = mRecording.getRecordingDesc().mSampleRate / 2.f;
			// Marks start at one spacing, not at 0. For example, 44100 Hz with 5000 Hz spacing
			// gives 4 marks, at 5, 10, 15 and 20 kHz.
			final int numLines = (int) (nyquistFreq / (float)PreferencesActivity.mFrequencyMarkSpacing);
			if (numLines > 0) {
				final float lineSpacingFrequency = PreferencesActivity.mFrequencyMarkSpacing;
				final int numBins = mRecording.getNumSpectrumBins();
				float binBandWidth = nyquistFreq / (float) numBins;
				final float barWidth = (float) mSpectrumBounds.width() / numBins;
				mSpectrumFreqAxisLines = new int[numLines];
				mSpectrumFreqAxisFreqs = new float[numLines];
				for (int i = 0; i < numLines; ++i) {
					final float frequency = lineSpacingFrequency * (i + 1);
					mSpectrumFreqAxisFreqs[i] = frequency;
					final int line = Math.round(frequency / binBandWidth * barWidth);
					mSpectrumFreqAxisLines[i] = line;
				}
				// Hz per spectrogram pixel row, so each line is a row offset from the bottom.
				binBandWidth = nyquistFreq / (float) mSpectrogramHeight;
				mSpectrogramFreqAxisLines = new int[numLines];
				mSpectrogramFreqAxisFreqs = new float[numLines];
				for (int i = 0; i < numLines; ++i) {
					final float frequency = lineSpacingFrequency * (i + 1);
					mSpectrogramFreqAxisFreqs[i] = frequency;
					final int line = Math.round(frequency / binBandWidth);
					mSpectrogramFreqAxisLines[i] = line;
				}

				setupFreqAxisLabel();
			}
			else {
				mSpectrogramFreqAxisLines = null;
				mFreqAxisLabelCv = null;
			}
		}

		setupIntensityLegend();
	}

}
