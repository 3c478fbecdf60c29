/*
 * Draws a spectrogram into a bitmap that works as a circular buffer: each addSpectrum call paints
 * one column at mNextSpectrumPos, then wraps to column 0 and counts a loop when it reaches the
 * width. mInvGains records the gain, or the maximum dB, in force from each column onward, and a
 * gain change while recording takes a column of its own for a marker line and label. A BitSet of
 * dirty columns, kept in step with mNumSpectraGenerated, tracks which columns need repainting
 * after gain edits, trims or skips. getNextDirtySpectrumPos finds those columns and
 * addSpectrumAtPos repaints one at a given position. finishRecording unrolls a wrapped buffer so
 * column 0 holds the oldest spectrum; trimming, selection, scrolling and the background 180-degree
 * rotation then work on that linear layout, while static helpers build the colour palettes and the
 * shared tables that map 8-bit levels back to spectrum values.
 */
package com.valdario.android.wildspectramobilelite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class Spectrogram
{
	private Logger		mLogger					= null;

	private MainActivity		mOwner = null;
	private Recording			mRecording = null;
	/**
	 * Main bitmap with one column per spectrum; its width is the total number of spectra the
	 * buffer holds before wrapping.
	 */
	private MainView.BitmapCanvas	mSpectrogramBC = null;
	/**
	 * Strip as wide as the display whose rightmost column always shows the newest spectrum; it
	 * stays null until createScreenFillSpectrogramBC runs, and the add methods skip it while null.
	 */
	private MainView.BitmapCanvas	mScreenFillSpectrogramBC = null;
	private MainView.BitmapCanvas   mScreenFillSpectrogramTemp1BC = null;
	private MainView.BitmapCanvas   mScreenFillSpectrogramTemp2BC = null;

	private int					mNumBins       = 0;
	/**
	 * Number of frequency bins folded into one pixel row, from integer division of bins by height;
	 * the drawing loops step through the spectrum by this amount.
	 */
	private int					mBinStep       = 0;
	/**
	 * Pixel rows per bin, never below 1.
	 */
	private int					mBinHeight     = 0;

	/**
	 * Static, so every Spectrogram shares these tables, and their contents come from whichever
	 * generate call ran last.
	 */
	public static float[]		mSpectraLookupTable = new float[256];
	public static float[]		mUnscaledSpectraLookupTable = new float[256];
	/**
	 * Gain or maximum dB the shared table was last built for; updateGainOrMaxDB compares against
	 * it so the table is rebuilt only when the value changes, and the initial 999999 makes the
	 * first request rebuild unless it asks for exactly that value.
	 */
	private static int			mLookupTableInvGainOrMaxDB = 999999;

	private double				mOneSpectrumDurationSecs = 0;
	/**
	 * Column indices of whole-second boundaries, built once from the spectrum rate in the
	 * constructor.
	 */
	private int[]				mOneSecTickMarks = null;

	/**
	 * Values of PreferencesActivity.mSkippedSpectraMethod: skipSpectra either paints skipped
	 * columns in the background colour or copies the column before them.
	 */
	public static final int SKIPPED_SPECTRA_METHOD_SKIP_GAPS = 0;
	public static final int SKIPPED_SPECTRA_METHOD_FILL_WITH_LAST_SPECTRUM = 1;

	/**
	 * Direction of a gain change recorded by changeGainWhileRecording and waiting for
	 * addPendingMark to draw it on the next added spectrum.
	 */
	public enum MarkType
	{
		NONE,
		GAIN_INC,
		GAIN_DEC,
	}

	/**
	 * Next column to write, in logical order; with the upside-down UI the pixel column is width-1
	 * minus this value. It stays in 0..width-1 while recording and becomes the width after
	 * initPostRecording, or after finishRecording when the buffer ended exactly on a wrap.
	 */
	private int					mNextSpectrumPos       = 0;
	/**
	 * Times writing has wrapped past the last column; nonzero means the whole width holds data.
	 */
	private int					mNumLoops              = 0;
	private int					mScrollPos             = 0;
	/**
	 * Selection as a half-open column range [start, end); -1 means nothing is selected.
	 */
	private int					mSelectionStartPos     = -1;
	private int					mSelectionEndPos       = -1;
	/**
	 * Half-open range of columns that hold data; init sets both ends to -1, and setScroll ignores
	 * calls until a real range exists.
	 */
	private int					mTrimStartPos          = -1;
	private int					mTrimEndPos            = -1;
	private MarkType			mMarkPending           = MarkType.NONE;

	/**
	 * Each entry is {first column, value}, where the value is an inverse gain for amplitude and
	 * power spectra and a maximum dB for dB spectra. Lookups start from entry 0's value and never
	 * compare its position, so it acts as the default before any later entry.
	 */
	private List<int[]>			mInvGains              = new ArrayList<int[]>();

	/**
	 * A set bit means the column must be repainted; the constructor and init set every bit.
	 */
	private BitSet				mDirtySpectra          = null;
	/**
	 * Each place that sets or clears a dirty bit first checks its old state and adjusts this
	 * count, so it always equals the width minus the number of dirty bits.
	 */
	private int					mNumSpectraGenerated   = 0;

	/**
	 * Colours indexed by the quantized level 0..255; each mPaints entry is preset to the matching
	 * mPalette colour, so drawing a pixel just picks a Paint by level.
	 */
	public static class ColorScheme
	{
		public int[]			mPalette              = new int[256];
		public Paint[]			mPaints               = new Paint[256];
		public int				mGainIncMarkColor     = 0;
		public int				mGainDecMarkColor     = 0;
		public int				mPlaybackPosMarkColor = 0;
		public int				mSelectionColor       = 0;
	}
	private ColorScheme			mColorScheme          = null;

	/**
	 * Width of "000" in the bold label font; label offsets are fractions of it and the upside-down
	 * label bitmap is sized from it.
	 */
	private float				mGainChangeMsgWidth = 0;
	private MainView.BitmapCanvas	mGainChangeMsgCv = null;

	private Paint				mPaint = null;

	/**
	 * A rotation is running while this is non-null; notifyDoneRotating180 clears it so another
	 * rotation can start.
	 */
	private Thread				mRotate180Thread = null;
	private boolean				mKillRotate180Thread = false;
	private boolean				mJustRotatedRightSideUp = false;
	/**
	 * Column pair the rotation loop will swap next; it keeps its value when the loop is killed, so
	 * a later call can continue, and is reset to 0 when the loop completes.
	 */
	private int					mRotate180Pos = 0;


	/**
	 * Constructor for a Spectrogram object based on a
	 * provided Recording object.
	 */
	public Spectrogram(final MainActivity owner, final Recording recording,
		final int numBins, final int width, final int height) // width is the total duration
	{
		mLogger			= new Logger("Spec");

		mOwner				= owner;
		mRecording			= recording;

		mNumBins            = numBins;
		// Integer division, e.g. 1024 bins on a 256-row bitmap give a step of 4 and a bin height
		// of max(0, 1) = 1.
		mBinStep            = mNumBins / height;
		mBinHeight          = Math.max(height / mNumBins, 1);
		// Half a transform frame per spectrum, e.g. 512 frames at 22050 Hz give about 0.0116 s per
		// column, roughly 86.1 columns per second.
		mOneSpectrumDurationSecs = (PreferencesActivity.mTransformFrames / (double)PreferencesActivity.mSampleRate) / 2.0;
		final double numSpectraPerSec = 1.0 / mOneSpectrumDurationSecs;
		// One mark per whole second plus one for second zero, e.g. width 1000 at 86.1 columns per
		// second gives 11 + 1 = 12 marks at columns 0, 86, 172 and so on.
		final int numOneSecTickMarks = (int)(width / numSpectraPerSec) + 1;
		mOneSecTickMarks = new int[numOneSecTickMarks];
		for (int i = 0; i < numOneSecTickMarks; i++)
			mOneSecTickMarks[i] = (int) Math.round(i * numSpectraPerSec);
		mLogger.v(1, "Spectrogram ctor", width + " / " + numSpectraPerSec + " = " + numSpectraPerSec);
		mLogger.v(0, "Spectrogram ctor", "numOneSecTickMarks: " + numOneSecTickMarks);
		mLogger.v(0, "Spectrogram ctor", "Total duration: " + (mOneSpectrumDurationSecs * width));

		final int bitmapHeight = (mNumBins / mBinStep) * mBinHeight;
		mSpectrogramBC = new MainView.BitmapCanvas(width, height);

		mDirtySpectra = new BitSet(width);

		mScreenFillSpectrogramTemp2BC = null;
		mScreenFillSpectrogramTemp1BC = null;
		mScreenFillSpectrogramBC = null;

		// No column has been painted yet, so every one starts dirty while mNumSpectraGenerated is
		// still 0.
		mDirtySpectra.set(0, width);
		final int numDirtySpectra = mDirtySpectra.cardinality();
		mLogger.v(0, "numDirtySpectra ctor", numDirtySpectra + "  " + mNumSpectraGenerated + "  " + (width - mNumSpectraGenerated));

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
		mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mGainChangeMsgWidth = mPaint.measureText("000");
		// Label bitmap just wider than "000" and one text size tall; its canvas is rotated 180
		// degrees about its centre, so text drawn into it comes out upside down for the
		// upside-down UI.
		mGainChangeMsgCv = new MainView.BitmapCanvas((int)mGainChangeMsgWidth+2, mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
		mGainChangeMsgCv.mCV.rotate(180, mGainChangeMsgCv.width()/2.0f, mGainChangeMsgCv.height()/2.0f);

		mColorScheme = generateSpectrogramPalette();
		// Fills the bitmap with the colour of the lowest level, which is also what the skip-gaps
		// fill uses.
		mSpectrogramBC.mCV.drawColor(mColorScheme.mPalette[0]);

		Logger.indent(-1);
	}

	/**
	 * Needs the main bitmap from the constructor; all three new bitmaps share its height, Temp1
	 * matching the strip's width so the strip can be shifted through it.
	 */
	public void createScreenFillSpectrogramBC(final int displayWidth)
	{
		MyAssert.assrt(mSpectrogramBC != null);
		if (mSpectrogramBC != null)
		{
			mScreenFillSpectrogramBC = new MainView.BitmapCanvas(
				displayWidth, mSpectrogramBC.height());
			mScreenFillSpectrogramTemp1BC = new MainView.BitmapCanvas(
				displayWidth, mSpectrogramBC.height());
			mScreenFillSpectrogramTemp2BC = new MainView.BitmapCanvas(
				1, mSpectrogramBC.height());
			mScreenFillSpectrogramBC.mCV.drawColor(Color.BLACK);
			mScreenFillSpectrogramTemp1BC.mCV.drawColor(Color.BLACK);
			mScreenFillSpectrogramTemp2BC.mCV.drawColor(Color.BLACK);
		}
	}

	/**
	 * Picks a palette by comparing the preference with paletteId, which increments after each
	 * test, so the branches are numbered 0 to 7 in order. If the preference matches none, the
	 * palette entries and mark colours stay 0 and the paints keep their initial colour.
	 */
	public static ColorScheme generateSpectrogramPalette()
	{
		final ColorScheme cs = new ColorScheme();
		for (int i = 0; i < 256; i++)
		{
			cs.mPaints[i] = new Paint();
			cs.mPaints[i].setStyle(Paint.Style.FILL);
		}

		int paletteId = 0;
		if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			for (int i = 0; i < 256; i++)
			{
				// Inverted grey: level 0 is white and level 255 is black.
				cs.mPalette[i] = Color.rgb(255-i, 255-i, 255-i);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.BLUE;
			cs.mSelectionColor = 0x88FFFF00;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			for (int i = 0; i < 256; i++)
			{
				cs.mPalette[i] = Color.rgb(i, i, i);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = 0xFF8888FF;
			cs.mSelectionColor = 0x88FFFF00;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			for (int i = 0; i < 256; i++)
			{
				cs.mPalette[i] = Color.rgb(0, i, 0);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = 0xFF8888FF;
			cs.mSelectionColor = 0x88FF00FF;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			// Levels 0..19 ramp the brightness of pure blue up from black (i/20, so 0 to 0.95),
			// then 20..255 sweep the hue from 240 up by 180 degrees and wrap past 360, ending at
			// hue 60 for level 255.
			final int row1Size = 20;

			final float[] hsvColor = new float[3];
			hsvColor[0] = 240;
			hsvColor[1] = 1;
			for (int i = 0; i < row1Size; i++)
			{
				hsvColor[2] = i / (float)row1Size;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			hsvColor[1] = 1;
			hsvColor[2] = 1;
			for (int i = row1Size; i < 256; i++)
			{
				hsvColor[0] = ((i-row1Size) / (float)(255-row1Size)) * 180 + 240;
				if (hsvColor[0] > 360)
					hsvColor[0] -= 360;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}

			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.WHITE;
			cs.mSelectionColor = 0x8800FF00;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			final float[] hsvColor = new float[3];
			hsvColor[1] = 1;
			hsvColor[2] = 1;
			for (int i = 0; i < 256; i++)
			{
				// Hue falls linearly from 240 at level 0 to 0 at level 255.
				hsvColor[0] = 240 - (i / 255.0f) * 240;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.WHITE;
			cs.mSelectionColor = 0x88FF00FF;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			// Three segments: a 20-entry blue brightness ramp, a hue sweep from 240 to 0 over
			// levels 20..235 (divisor 215, so level 235 is exactly 0), and 20 entries of hue 0
			// whose saturation falls from 1 to 0.05, fading towards white.
			final int row1Size = 20;
			final int row3Size = 20;

			final float[] hsvColor = new float[3];
			hsvColor[0] = 240;
			hsvColor[1] = 1;
			for (int i = 0; i < row1Size; i++)
			{
				hsvColor[2] = i / (float)row1Size;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			hsvColor[1] = 1;
			hsvColor[2] = 1;
			for (int i = row1Size; i < 256-row3Size; i++)
			{
				hsvColor[0] = 240 - ((i-row1Size) / (float)(255-row1Size-row3Size)) * 240;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			hsvColor[0] = 0;
			hsvColor[2] = 1;
			for (int i = 256-row3Size; i < 256; i++)
			{
				hsvColor[1] = (float)(row3Size-(i-(256-row3Size))) / row3Size;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.WHITE;
			cs.mSelectionColor = 0x88FF00FF;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			final float[] hsvColor = new float[3];
			hsvColor[1] = 1;
			hsvColor[2] = 1;
			for (int i = 0; i < 256; i++)
			{
				// Sweeps 300 degrees down from 240; negative hues wrap, so level 255 gives -60 +
				// 360 = 300.
				hsvColor[0] = 240 - ((i) / 255.0f) * 300;
				if (hsvColor[0] < 0)
					hsvColor[0] += 360;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.WHITE;
			cs.mSelectionColor = 0x88FF00FF;
		}
		else if (PreferencesActivity.mSpectrogramPalette == paletteId++)
		{
			// Same three segments as palette 5, but the middle sweep covers 300 degrees and wraps
			// to hue 300, and the last 20 levels fade that hue towards white.
			final int row1Size = 20;
			final int row3Size = 20;

			final float[] hsvColor = new float[3];
			hsvColor[0] = 240;
			hsvColor[1] = 1;
			for (int i = 0; i < row1Size; i++)
			{
				hsvColor[2] = i / (float)row1Size;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			hsvColor[1] = 1;
			hsvColor[2] = 1;
			for (int i = row1Size; i < 256-row3Size; i++)
			{
				hsvColor[0] = 240 - ((i-row1Size) / (float)(255-row1Size-row3Size)) * 300;
				if (hsvColor[0] < 0)
					hsvColor[0] += 360;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			hsvColor[0] = 300;
			hsvColor[2] = 1;
			for (int i = 256-row3Size; i < 256; i++)
			{
				hsvColor[1] = (float)(row3Size-(i-(256-row3Size))) / row3Size;
				cs.mPalette[i] = Color.HSVToColor(hsvColor);
				cs.mPaints[i].setColor(cs.mPalette[i]);
			}
			cs.mGainIncMarkColor = Color.GREEN;
			cs.mGainDecMarkColor = Color.RED;
			cs.mPlaybackPosMarkColor = Color.WHITE;
			cs.mSelectionColor = 0x88FF00FF;
		}
		return cs;
	}

	/**
	 * Entry i is the squared amplitude at the centre of quantized level i, with the quantizing
	 * gain 1/invGain undone first; e.g. invGain 4 and i = 2 give 2.5 * 4 = 10, stored as 100.
	 */
	private static void generateAmplitudeSpectraLookupTable(final int invGainOrMaxDB)
	{
		final float gainf = 1.0f / invGainOrMaxDB;
		for (int i = 0; i < 256; i++)
		{
			float val = i + 0.5f;
			val /= gainf; // Undo the gain applied when quantizing
			val *= val;
			if (val < 0)
				val = 0; // Impossible, but just in case
			mSpectraLookupTable[i] = val;
		}
	}

	/**
	 * Entry i is the value at the centre of level i times invGain, e.g. invGain 4 and i = 2 give
	 * 10.
	 */
	private static void generatePowerSpectraLookupTable(final int invGainOrMaxDB)
	{
		final float gainf = 1.0f / invGainOrMaxDB;
		for (int i = 0; i < 256; i++)
		{
			float val = i + 0.5f;
			val /= gainf; // Undo the gain applied when quantizing
			if (val < 0)
				val = 0; // Impossible, but just in case
			mSpectraLookupTable[i] = val;
		}
	}

	/**
	 * Level i stands for (i + 0.5) * maxDB / 256 decibels, which is turned into linear power and
	 * divided by (4 / transformFrames) squared. E.g. maxDB 128 and i = 0 give 0.25 dB, about 1.059
	 * linear, times 16384 for 512 frames, about 17350.
	 */
	private static void generateDBSpectraLookupTable(final int invGainOrMaxDB, final int baseFrequencyNumBins)
	{
		final float scalar = 1.0f / PreferencesActivity.mTransformFrames * 4.0f;
		final float scalarSqr = scalar * scalar;
		final float gainf = 256.0f / invGainOrMaxDB;
		for (int i = 0; i < 256; i++)
		{
			float val = i + 0.5f;
			val = (float)Math.pow(10.0, (val / gainf)/10.0f) / scalarSqr;
			if (val < 0)
				val = 0; // Impossible, but just in case
			mSpectraLookupTable[i] = val;
		}
	}

	/**
	 * Like the dB table but scaled by mMaxMaxDB and with no division by the frame scalar, written
	 * to the separate unscaled table.
	 */
	public static void generateUnscaledDBSpectraLookupTable()
	{
		final float scalar = 1.0f / PreferencesActivity.mTransformFrames * 4.0f;
		final float scalarSqr = scalar * scalar;
		final float unscaledGain = 256.0f / PreferencesActivity.mMaxMaxDB;
		for (int i = 0; i < 256; i++)
		{
			float val = i + 0.5f;
			val = (float)Math.pow(10.0, (val / unscaledGain)/10.0f);
			if (val < 0)
				val = 0; // Impossible, but just in case
			mUnscaledSpectraLookupTable[i] = val;
		}
	}

	/**
	 * Chooses the conversion from the spectrum-type preference; for a type none of the branches
	 * matches, the table keeps its old contents but the cached value is still updated.
	 */
	public static void generateSpectraLookupTable(final int invGainOrMaxDB, final int baseFrequencyNumBins)
	{
		if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_AMPLITUDE
			|| PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE)
			generateAmplitudeSpectraLookupTable(invGainOrMaxDB);
		else if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_POWER
			|| PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER)
			generatePowerSpectraLookupTable(invGainOrMaxDB);
		else if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB
			|| PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
			generateDBSpectraLookupTable(invGainOrMaxDB, baseFrequencyNumBins);
		mLookupTableInvGainOrMaxDB = invGainOrMaxDB;
	}
	public static float[] getSpectraLookupTable()
	{ return mSpectraLookupTable; }
	public static float[] getUnscaledSpectraLookupTable()
	{ return mUnscaledSpectraLookupTable; }

	/**
	 * Initialize objects for a new recording.
	 */
	public void init()
	{
		mLogger.v(1, "init", " ");

		// mScrollPos is left unchanged here; the bitmap is cleared to the level-0 colour and the
		// gain list restarts with one default entry at column 0.
		mNextSpectrumPos     = 0;
		mMarkPending         = MarkType.NONE;
		mSelectionEndPos     = -1;
		mSelectionStartPos   = -1;
		mNumLoops            = 0;
		mTrimEndPos          = -1;
		mTrimStartPos        = -1;
		mSpectrogramBC.mCV.drawColor(mColorScheme.mPalette[0]);
		mInvGains.clear();
		// dB spectra store the maximum dB; all other types store the inverse gain.
		mInvGains.add(new int[]{mNextSpectrumPos, PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB ? PreferencesActivity.mInvGain : PreferencesActivity.mMaxDB});
		mLogger.v(0, "init list", "Gain: " + PreferencesActivity.mInvGain + "  " + invGainToGainLevel(PreferencesActivity.mInvGain));
		mDirtySpectra.set(0, getWidth());
		final int numDirtySpectra = mDirtySpectra.cardinality();
		mLogger.v(0, "init", "numDirtySpectra: " + numDirtySpectra + "  " + mNumSpectraGenerated + "  " + (getWidth() - mNumSpectraGenerated));
		// Resetting the count after marking every column dirty keeps the count equal to the number
		// of clean columns.
		mNumSpectraGenerated = 0;

		Logger.indent(-1);
	}

	/**
	 * Initialize objects after a recording has been made.
	 */
	public void initPostRecording()
	{
		mLogger.v(1, "initPostRecording", " ");

		mMarkPending         = MarkType.NONE;
		mNumLoops            = 0;
		mScrollPos           = 0;
		// Treats the whole width as already written, with trim covering every column; the default
		// gain entry sits at the width, which does no harm because lookups never compare entry 0's
		// position.
		mNextSpectrumPos     = getWidth();
		mSelectionEndPos     = -1;
		mSelectionStartPos   = -1;
		mTrimStartPos        = 0;
		mTrimEndPos          = mNextSpectrumPos;
		mInvGains.clear();
		mInvGains.add(new int[]{mNextSpectrumPos, PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB ? PreferencesActivity.mInvGain : PreferencesActivity.mMaxDB});
		mDirtySpectra.set(0, getWidth());
		final int numDirtySpectra = mDirtySpectra.cardinality();
		mLogger.v(0, "numDirtySpectra init", numDirtySpectra + "  " + mNumSpectraGenerated + "  " + (getWidth() - mNumSpectraGenerated));
		mNumSpectraGenerated = 0;

		Logger.indent(-1);
	}

	public void setOwner(final MainActivity owner)
	{
		mLogger.v(1, "setOwner", "begin: " + mOwner.toString().substring(mOwner.toString().indexOf('A')) + "  " + owner.toString().substring(owner.toString().indexOf('A')));
		// Only raises the kill flag, so a running rotation stops at its next column and its
		// completion callbacks go to the owner held when they run.
		killRotate180Thread();
		mOwner = owner;
		Logger.indent(-1);
	}

	public Bitmap getSpectrogramBM()
	{ return mSpectrogramBC.mBM; }

	public Bitmap getScreenFillSpectrogramBM()
	{ return (mScreenFillSpectrogramBC != null ? mScreenFillSpectrogramBC.mBM : null); }

	public int getWidth()
	{ return mSpectrogramBC.width(); }

	public int getHeight()
	{ return mSpectrogramBC.height(); }

	public int getBinStep()
	{ return mBinStep; }

	/**
	 * Width of the trim range, or 0 before any spectrum has been written.
	 */
	public int getNumSpectra()
	{
		if (empty())
			return 0;
		return mTrimEndPos - mTrimStartPos;
	}

	public double getOneSpectrumDurationSecs()
	{ return mOneSpectrumDurationSecs; }

	public ColorScheme getColorScheme()
	{ return mColorScheme; }

	public int getPlaybackPosMarkColor()
	{ return mColorScheme.mPlaybackPosMarkColor; }

	public int getSelectionColor()
	{ return mColorScheme.mSelectionColor; }

	public int[] getOneSecTickMarks()
	{ return mOneSecTickMarks; }

	public int getNextSpectrumPos()
	{ return mNextSpectrumPos; }

	/**
	 * Total columns written counting wraps, e.g. width 1000, two loops and next position 250 give
	 * 2250.
	 */
	public int getNextSpectrumPosWithUnrolledLoops()
	{
		Canvas spectrogramCv = mSpectrogramBC.mCV;
		int widthOfSpectrogram = spectrogramCv.getWidth();
		return mNumLoops * widthOfSpectrogram + mNextSpectrumPos;
	}

	public int getScrollPos()
	{ return mScrollPos; }

	public int[] getSelection()
	{ return new int[] {mSelectionStartPos, mSelectionEndPos}; }

	public int[] getTrim()
	{ return new int[]{mTrimStartPos, mTrimEndPos}; }

	public boolean getLooped()
	{ return mNumLoops != 0; }

	/**
	 * Keeps the value of the last entry at or before coord and stops at an exact match; entries
	 * must be in ascending order. E.g. with {0,8}, {100,4}, {300,16}, coord 50 gives 8, 200 gives
	 * 4 and 300 gives 16.
	 */
	public int getInvGain(final int coord)
	{
		int invGain = mInvGains.get(0)[1];
		for (int i = 1; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] <= coord)
				invGain = mInvGains.get(i)[1];
			if (mInvGains.get(i)[0] == coord)
				break;
		}
		return invGain;
	}

	/**
	 * Searches only inside the trim range, moving a start before it up to the trim start, and
	 * returns the width when no dirty column is left; markDirtySpectrum ignores that same value.
	 */
	public int getNextDirtySpectrumPos(int searchFromPos)
	{
		int dirtyPos;
		if (searchFromPos >= mTrimEndPos)
			dirtyPos = getWidth();
		else
		{
			if (searchFromPos < mTrimStartPos)
				searchFromPos = mTrimStartPos;
			dirtyPos = mDirtySpectra.nextSetBit(searchFromPos);
			if (dirtyPos < 0 || dirtyPos >= mTrimEndPos)
				dirtyPos = getWidth();
		}
		return dirtyPos;
	}

	public float getFractionSpectrogramCalculated()
	{
		// With an empty trim range the float division gives NaN (0/0), which rotate180 treats as
		// not fully calculated.
		final int numTotalSpectra = mTrimEndPos - mTrimStartPos;
		return (float)mNumSpectraGenerated / numTotalSpectra;
	}

	/**
	 * True only before the first column has been written, since looping requires at least a full
	 * width of writes.
	 */
	public boolean empty()
	{
		return (mNumLoops == 0 && mNextSpectrumPos == 0);
	}

	/**
	 * Caps the height at one row per bin, then rounds the bins-per-row step up. E.g. 512 bins in
	 * 300 pixels: step ceil(1.71) = 2, bin height 1, height 256; in 600 pixels the cap gives 512.
	 * The result never falls below the preferred minimum.
	 */
	public static int determineDisplayedSpectrogramHeight(final int numBins, int maxAvailableHeight)
	{
		if (maxAvailableHeight > numBins)
			maxAvailableHeight = numBins;
		final int binStep = Math.max((int)Math.ceil(numBins / (double)maxAvailableHeight), 1);
		final int binHeight = Math.max(maxAvailableHeight / numBins, 1);
		final int height = (numBins / binStep) * binHeight;
		return Math.max(height, PreferencesActivity.mMinSpectrogramHeight);
	}

	/**
	 * Finds the lowest set bit and returns 31 minus its index, so for powers of two a larger
	 * inverse gain gives a lower level; e.g. 1 << 20 gives 11, and 0 has no set bit and gives 0.
	 */
	public static int invGainToGainLevel(final int invGain)
	{
		int level = 0;
		while (level <= 30)
		{
			if (((1 << level) & invGain) != 0)
				break;
			level++;
		}
		return 31 - level;
	}

	/**
	 * Inverse of invGainToGainLevel for levels 1 through 31, e.g. level 11 gives 1 << 20.
	 */
	public static int gainLevelToInvGain(final int gainLevel)
	{
		final int shift = 30 - (gainLevel - 1);
		return (1 << shift);
	}


	/**
	 * Both custom searches are checked against Arrays.binarySearch: search 1 must match it
	 * exactly, including the negative insertion encoding, and search 2 must equal the insertion
	 * point capped at 255.
	 */
	private static void TEST_oneSpectraLookupTableBinarySearch(float[] table, final float val)
	{
		int idx1 = Arrays.binarySearch(table, val);
		int idx2 = spectraLookupTableBinarySearch1(table, val);
		MyAssert.assrt(idx1 == idx2);
		if (idx1 < 0)
			idx1 = -idx1 - 1;
		if (idx1 > 255)
			idx1 = 255;
		idx2 = spectraLookupTableBinarySearch2(table, val);
		MyAssert.assrt(idx1 == idx2);
	}
	public static void TEST_spectraLookupTableBinarySearch()
	{
		// Table of i + 0.5, so the probes cover exact hits, values between entries and values
		// below the first and above the last entry.
		float[] table = new float[256];
		for (int i = 0; i < table.length; i++)
			table[i] = i + 0.5f;
		TEST_oneSpectraLookupTableBinarySearch(table, -999999.9f);
		TEST_oneSpectraLookupTableBinarySearch(table, -1.0f);
		TEST_oneSpectraLookupTableBinarySearch(table, -0.9f);
		TEST_oneSpectraLookupTableBinarySearch(table, -0.1f);
		TEST_oneSpectraLookupTableBinarySearch(table, 0.0f);
		TEST_oneSpectraLookupTableBinarySearch(table, 0.1f);
		TEST_oneSpectraLookupTableBinarySearch(table, 0.4f);

		TEST_oneSpectraLookupTableBinarySearch(table, 0.5f);
		TEST_oneSpectraLookupTableBinarySearch(table, 0.6f);

		TEST_oneSpectraLookupTableBinarySearch(table, 1.4f);
		TEST_oneSpectraLookupTableBinarySearch(table, 1.5f);
		TEST_oneSpectraLookupTableBinarySearch(table, 1.6f);

		TEST_oneSpectraLookupTableBinarySearch(table, 84.4f);
		TEST_oneSpectraLookupTableBinarySearch(table, 84.5f);
		TEST_oneSpectraLookupTableBinarySearch(table, 84.6f);

		TEST_oneSpectraLookupTableBinarySearch(table, 254.4f);
		TEST_oneSpectraLookupTableBinarySearch(table, 254.5f);
		TEST_oneSpectraLookupTableBinarySearch(table, 254.6f);

		TEST_oneSpectraLookupTableBinarySearch(table, 255.4f);
		TEST_oneSpectraLookupTableBinarySearch(table, 255.5f);
		TEST_oneSpectraLookupTableBinarySearch(table, 255.6f);

		TEST_oneSpectraLookupTableBinarySearch(table, 256.0f);
		TEST_oneSpectraLookupTableBinarySearch(table, 999999.9f);
	}

	/**
	 * Return the index in the lookup table of the quantized
	 * value of <val>.  Return equivalent of negative
	 * numbers if the float is not an exact match in the
	 * table.
	 */
	public static int spectraLookupTableBinarySearch1(float[] table, float val)
	{
		// Starting at 127 and halving a step of 64 down to 1 moves at most 127 either way, so the
		// descent reaches indices 0..254; index 255 needs the extra check below. E.g. 84.5 in the
		// i + 0.5 table ends at 84 and matches, while 84.6 ends at 84, moves to 85 and returns
		// -86.
		int idx = 127;
		int increment = 64;
		while (increment > 0)
		{
			final float a = table[idx];
			if (val < a)
				idx -= increment;
			else if (val > a)
				idx += increment;
			else
				return idx;
			increment = increment >> 1;
		}
		float a = table[idx];
		if (val != a)
		{
			if (val > a)
			{
				idx += 1;
				// The descent can never land on 255, so that entry is compared here; a value above
				// it returns -257, as Arrays.binarySearch would.
				if (idx == 255)
				{
					a = table[idx];
					if (val == a)
						return idx;
					else if (val > a)
						idx += 1;
				}
			}
			idx = -idx - 1;
		}
		return idx;
	}

	/**
	 * Return the index in the lookup table of the quantized
	 * value of <val>, or a nearby index if the exact value
	 * is not in the table.
	 */
	public static int spectraLookupTableBinarySearch2(float[] table, float val)
	{
		// Same descent as search 1, but instead of encoding a miss it returns the first index
		// whose entry is not below val, capped at 255. E.g. 84.6 gives 85, -1 gives 0 and anything
		// above table[254] gives 255. The table must be ascending with 256 entries.
		int idx = 127;
		int increment = 64;
		float a2;
		while (increment > 0)
		{
			final float a = table[idx];
			if (val < a)
				idx -= increment;
			else if (val > a)
				idx += increment;
			else
			{
				return idx;
			}
			increment = increment >> 1;
		}
		a2 = table[idx];
		if (val > a2)
			idx++;
		return idx;
	}

	public boolean scroll(final int displacement, final int displayWidth)
	{
		// Before a wrap the scroll may reach trimEnd minus the display width; after one, the full
		// width minus the display width. The lower clamp to the trim start runs last, so content
		// narrower than the display (trim 0..400, display 600, maximum -200) ends at the trim
		// start.
		final int oldScrollPos = mScrollPos;
		mScrollPos += displacement;
		if (mNumLoops == 0)
		{
			final int maxScrollPos = mTrimEndPos - displayWidth;
			if (mScrollPos > maxScrollPos)
				mScrollPos = maxScrollPos;
		}
		else
		{
			final int maxScrollPos = getWidth() - displayWidth;
			if (mScrollPos > maxScrollPos)
				mScrollPos = maxScrollPos;
		}
		if (mScrollPos < mTrimStartPos)
			mScrollPos = mTrimStartPos;
		return(oldScrollPos != mScrollPos);
	}

	public void setScroll(final int scroll)
	{
		if (mTrimStartPos != -1)
			mScrollPos = scroll;
	}

	public void setSelection(final int selectionStartPos, final int selectionEndPos)
	{
		mSelectionStartPos = selectionStartPos;
		mSelectionEndPos = selectionEndPos;
		if (mSelectionStartPos != -1)
		{
			mLogger.v(1, "setSelection", mSelectionStartPos + "    " + mSelectionEndPos);
			Logger.indent(-1);
		}
	}

	/**
	 * Uses the selection as the new half-open trim range, so a selection must be set first.
	 * Columns that drop out are marked dirty, each newly dirty one lowering the generated count,
	 * and the view scrolls to the new start.
	 */
	public void trim()
	{
		for (int i = mTrimStartPos; i < mSelectionStartPos; i++)
			if (!mDirtySpectra.get(i))
			{
				mDirtySpectra.set(i);
				mNumSpectraGenerated--;
			}
		for (int i = mSelectionEndPos; i < mTrimEndPos; i++)
			if (!mDirtySpectra.get(i))
			{
				mDirtySpectra.set(i);
				mNumSpectraGenerated--;
			}
		mTrimStartPos = mSelectionStartPos;
		mTrimEndPos = mSelectionEndPos;
		mSelectionEndPos = -1;
		mSelectionStartPos = -1;
		mScrollPos = mTrimStartPos;
	}

	public void setLoopedTrueZ()
	{ mNumLoops = 1; }

	/**
	 * Refuses while a rotation thread exists, while a kill is still pending, or until every
	 * spectrum in the trim range has been generated. When continuing, it resumes from
	 * mRotate180Pos and gives up if that is 0. The return value only says whether a thread was
	 * started, not that the flip has finished.
	 */
	public synchronized boolean rotate180(final boolean continueIncompleteRotation, final boolean rotatingRightSideUp)
	{
		boolean rotated = false;
		mLogger.v(1, "rotate180", "begin: " + mOwner.toString().substring(mOwner.toString().indexOf('A')));
		if (mRotate180Thread != null)
			mLogger.v(-1, "rotate180", "abort 1");
		else if (mKillRotate180Thread)
			mLogger.v(-1, "rotate180", "abort 2");
		else if (getFractionSpectrogramCalculated() != 1.0f)
			mLogger.v(-1, "rotate180", "abort 3");
		else
		{
			if (continueIncompleteRotation == false)
			{
				mJustRotatedRightSideUp = rotatingRightSideUp;
				mRotate180Pos = 0;
				mLogger.v(0, "rotate180", "reset: " + mJustRotatedRightSideUp);
			}
			else
			{
				if (mRotate180Pos == 0)
				{
					mLogger.v(0, "rotate180", "not reset, no continuation, aborting");
					return rotated;
				}
				mLogger.v(0, "rotate180", "not reset: " + mRotate180Pos + "  " + mJustRotatedRightSideUp);
			}
			mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "Showing progress dialog " + mOwner.toString().substring(mOwner.toString().indexOf('A')));
			mOwner.showDeterminateProgressDialog("Flipping spectrogram...");
			// The synchronized on run locks the anonymous Runnable, not the Spectrogram, so
			// killRotate180Thread can still set the flag while this loop runs.
			mRotate180Thread = new Thread(new Runnable() {public synchronized void run(){
				mLogger.v(1, "rotate180 " + Thread.currentThread().toString(), "begin");
				try
				{
					// Stops the spectrum thread through the Recording before touching the bitmap.
					mRecording.killFTThread(true);

					final Canvas cv = mSpectrogramBC.mCV;
					final Bitmap bm = mSpectrogramBC.mBM;

					final int width = cv.getWidth();
					final int end = width / 2;

					final int height = cv.getHeight();
					final MainView.BitmapCanvas bc1 = new MainView.BitmapCanvas(1, height);
					final MainView.BitmapCanvas bc2 = new MainView.BitmapCanvas(1, height);
					final Canvas cv1 = bc1.mCV;
					final Bitmap bm1 = bc1.mBM;
					final Canvas cv2 = bc2.mCV;
					final Bitmap bm2 = bc2.mBM;
					// Each one-column canvas is rotated 180 degrees about its own centre, so a
					// column drawn into it comes out flipped vertically.
					cv1.rotate(180, .5f, height / 2.0f);
					cv2.rotate(180, .5f, height / 2.0f);
					final Rect r1 = new Rect(0, 0, 1, height);
					final Rect r2 = new Rect(0, 0, 1, height);
					final Rect r3 = new Rect(0, 0, 1, height);
					// Only pairs up to half the width are visited, since each step swaps a column
					// with its mirror; trimEnd caps the count when the data ends before the
					// middle.
					final int end2 = Math.min(mTrimEndPos, end);
					mLogger.v(1, "rotate180 " + Thread.currentThread().toString(), "start/halfWidth/end: " + mRotate180Pos + "  " + end + "  " + end2);
					final int numIterations = end2 - mRotate180Pos;
					// Progress is reported about ten times, e.g. 500 pairs give a step of 50 and
					// updates at 50, 100 and so on.
					final int progressStep = Math.max(Math.round(numIterations/10.0f), 1);
					mOwner.setDeterminateProgressDialogMax(numIterations);
					mOwner.setDeterminateProgressDialogProgress(0);
					int count = 0;
					// Swap each column with its mirror column, flipping both vertically
					while (mRotate180Pos < end2)
					{
						r1.set(mRotate180Pos, 0, mRotate180Pos+1, height);
						cv1.drawBitmap(bm, r1, r3, null);

						r2.set(width-1-mRotate180Pos, 0, width-1-mRotate180Pos+1, height);
						cv2.drawBitmap(bm, r2, r3, null);

						// Each flipped column is drawn back at its mirror's place, which together
						// turns the bitmap through 180 degrees.
						cv.drawBitmap(bm1, r3, r2, null);
						cv.drawBitmap(bm2, r3, r1, null);

						if ((count+1) % progressStep == 0)
							mOwner.setDeterminateProgressDialogProgress(count+1);
						// The pair just swapped is counted before stopping, so a continued
						// rotation starts at the next pair instead of swapping this one back.
						if (mKillRotate180Thread)
						{
							mRotate180Pos++;
							mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "killed: " + mRotate180Pos);
							break;
						}
						mRotate180Pos++;
						count++;
					}
					// mRotate180Pos goes back to 0 only when the loop finished without a kill,
					// which is how a later call tells whether there is work to continue.
					if (!mKillRotate180Thread)
						mRotate180Pos = 0;
					mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "loop done");
				}
				catch (final Exception e) {}

				try
				{
					mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "A closing progress dialog");
					mOwner.runOnUiThread(new Runnable() {public void run() {
						mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "B closing progress dialog");
						mOwner.closeDeterminateProgressDialog();
					}});
				}
				catch (final Exception e) {}

				try
				{
					mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "A notifying owner done");
					// Runs on the UI thread; the owner's callback is expected to reach
					// notifyDoneRotating180, which clears the thread reference and the kill flag.
					mOwner.runOnUiThread(new Runnable() {public void run() {
						mLogger.v(0, "rotate180 " + Thread.currentThread().toString(), "B notifying owner done");
						mOwner.notifyDoneRotating180(mJustRotatedRightSideUp);
						// The owner's notifyDoneRotating180 has just cleared the kill flag, so this
						// always runs, which also releases the lock that killFTThread(true) took.
						if (!mKillRotate180Thread)
							mRecording.generateRemainingSpectra(true);
						mOwner.invalidateView();
					}});
				}
				catch (final Exception e) {}

				mLogger.v(-1, "rotate180 " + Thread.currentThread().toString(), "end");
			}});
			mRotate180Thread.start();
			mLogger.v(-1, "rotate180", "end");
			rotated = true;
		}
		return rotated;
	}

	/**
	 * The flag is raised only while a thread exists, so a stray call cannot block the next
	 * rotate180.
	 */
	public synchronized void killRotate180Thread()
	{
		mLogger.v(1, "killRotate180Thread", "begin: " + mOwner.toString().substring(mOwner.toString().indexOf('A')));
		if (mRotate180Thread != null)
			mKillRotate180Thread = true;
		mLogger.v(-1, "killRotate180Thread", "end");
	}

	public synchronized void notifyDoneRotating180()
	{
		mLogger.v(1, "notifyDoneRotating180", "begin: " + mOwner.toString().substring(mOwner.toString().indexOf('A')));
		mKillRotate180Thread = false;
		mRotate180Thread = null;
		mLogger.v(-1, "notifyDoneRotating180", "end");
	}

	/**
	 * Skipped columns are marked dirty and filled either with the background colour or with a copy
	 * of the previous column. X is mirrored in the upside-down layout. For example, width 1000,
	 * next 990 and skip 20 counts a wrap, marks and fills columns 990..999 and 0..9, and leaves
	 * next at 10.
	 */
	public void skipSpectra(final int skipWidth)
	{
		if (skipWidth == 0)
			return;

		final int width = getWidth();
		// end is inclusive and may pass the width; the modulo maps wrapped columns back to the
		// start, and each column that becomes dirty lowers the generated count.
		final int end = mNextSpectrumPos + skipWidth - 1;
		for (int i = mNextSpectrumPos; i <= end; i++)
			if (!mDirtySpectra.get(i % width))
			{
				mDirtySpectra.set(i % width);
				mNumSpectraGenerated--;
			}

		final Rect rSrc = new Rect();
		final Rect rDest = new Rect();

		if (!PreferencesActivity.mUseUpsideDownUI)
		{
			// Destination in pixel columns; when it runs past the bitmap edge the canvas clips it,
			// and the wrapped part is drawn again below after offsetting by one width.
			rDest.set(mNextSpectrumPos, 0,
				mNextSpectrumPos+skipWidth, getHeight());
		}
		else
		{
			// The mirrored destination, e.g. width 1000, next 990 and skip 20 give -10..10,
			// clipped to 0..10, the pixels of logical columns 990..999.
			rDest.set(width-mNextSpectrumPos-skipWidth, 0,
				width-mNextSpectrumPos, getHeight());
		}

		if (PreferencesActivity.mSkippedSpectraMethod == SKIPPED_SPECTRA_METHOD_SKIP_GAPS)
			mSpectrogramBC.mCV.drawRect(rDest, mColorScheme.mPaints[0]);
		else if (PreferencesActivity.mSkippedSpectraMethod == SKIPPED_SPECTRA_METHOD_FILL_WITH_LAST_SPECTRUM)
		{
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				rSrc.set(mNextSpectrumPos-1, 0,
					mNextSpectrumPos, getHeight());
			}
			else
			{
				// Pixel column width - next is the mirror of logical column next - 1, the last
				// spectrum written.
				rSrc.set(width-mNextSpectrumPos, 0,
					width-mNextSpectrumPos+1, getHeight());
			}
			mSpectrogramBC.mCV.drawBitmap(mSpectrogramBC.mBM, rSrc, rDest, null);
		}
		// Columns past the width wrap to the start and are filled the same way there
		if (mNextSpectrumPos + skipWidth > width)
		{
			rDest.offset(!PreferencesActivity.mUseUpsideDownUI ? -width : width, 0);
			if (PreferencesActivity.mSkippedSpectraMethod == SKIPPED_SPECTRA_METHOD_SKIP_GAPS)
				mSpectrogramBC.mCV.drawRect(rDest, mColorScheme.mPaints[0]);
			else if (PreferencesActivity.mSkippedSpectraMethod == SKIPPED_SPECTRA_METHOD_FILL_WITH_LAST_SPECTRUM)
				mSpectrogramBC.mCV.drawBitmap(mSpectrogramBC.mBM, rSrc, rDest, null);
		}
		// Landing exactly on the width also counts as a wrap, since the next position becomes 0.
		if (mNextSpectrumPos + skipWidth >= width)
			mNumLoops++;
		mNextSpectrumPos = (mNextSpectrumPos + skipWidth) % width;
		mTrimStartPos = 0;
		mTrimEndPos = (mNumLoops == 0 ? mNextSpectrumPos : width);
	}

	/**
	 * The width is the value getNextDirtySpectrumPos returns when nothing is dirty, so it is
	 * ignored; the count drops only when a clean column turns dirty.
	 */
	public void markDirtySpectrum(final int pos)
	{
		if (pos != getWidth() && !mDirtySpectra.get(pos))
		{
			mDirtySpectra.set(pos);
			mNumSpectraGenerated--;
		}
	}

	/**
	 * Fix up coordinates once recording has stopped,
	 * unrolling a looped spectrogram so it starts at 0.
	 */
	public boolean finishRecording(final Context contxt)
	{
		mLogger.v(1, "finishRecording", " ");
		// The trim becomes the written columns, or the whole width after a wrap; when the buffer
		// did not wrap or ended exactly at column 0, nothing needs moving.
		mMarkPending       = MarkType.NONE;
		mSelectionEndPos   = -1;
		mSelectionStartPos = -1;
		mTrimStartPos      = 0;
		mTrimEndPos        = (mNumLoops == 0 ? mNextSpectrumPos : getWidth());
		if (mNumLoops != 0 && mNextSpectrumPos != 0)
		{
			final int width = getWidth();
			final int height = getHeight();
			int tempWidthOri = 0;
			// Pixel columns to move from the left edge to the right: next position in the normal
			// layout and width minus next in the mirrored one, which puts the oldest column first
			// in both.
			if (!PreferencesActivity.mUseUpsideDownUI)
				tempWidthOri = mNextSpectrumPos;
			else
				tempWidthOri = width - mNextSpectrumPos;
			MainView.BitmapCanvas temp = null;
			int tempWidth = tempWidthOri;
			// Halve the temporary bitmap until it fits in memory
			while (tempWidth > 0)
			{
				try
				{
					temp = new MainView.BitmapCanvas(tempWidth, height);
					break;
				}
				catch (final OutOfMemoryError e)
				{
					tempWidth = tempWidth / 2;
				}
			}
			final int numShifts = (int)Math.ceil((float)tempWidthOri / tempWidth);
			final int remainder = tempWidthOri % tempWidth;
			final Rect srcR = new Rect(0, 0, temp.width(), height);
			final Rect dstR = new Rect(srcR);
			// Rotate the bitmap left by tempWidth columns per shift
			for (int shift = 0; shift < numShifts; shift++)
			{
				srcR.left = 0;
				srcR.right = temp.width();
				dstR.set(srcR);
				temp.mCV.drawBitmap(mSpectrogramBC.mBM, srcR, dstR, null);
				srcR.left = tempWidth;
				srcR.right = width;
				dstR.left = 0;
				dstR.right = dstR.left + srcR.width();
				mSpectrogramBC.mCV.drawBitmap(mSpectrogramBC.mBM, srcR, dstR, null);
				srcR.left = 0;
				srcR.right = temp.width();
				dstR.right = width;
				dstR.left = dstR.right - srcR.width();
				mSpectrogramBC.mCV.drawBitmap(temp.mBM, srcR, dstR, null);
			}

			// Dirty bits and gain positions are logical, so they shift by the next position
			// whatever the screen orientation.
			tempWidth = mNextSpectrumPos;

			final int numDirtySpectra1 = mDirtySpectra.cardinality();
			final BitSet tempBS1 = mDirtySpectra.get(0, tempWidth);
			final BitSet tempBS2 = mDirtySpectra.get(tempWidth, width);
			final int numDirtySpectra2 = tempBS1.cardinality();
			final int numDirtySpectra3 = tempBS2.cardinality();
			final int tempBS2endpos = width - tempWidth;

			// Bits before the old next position move to the end and the rest to the front, e.g.
			// with width 1000 and next 250 bit 250 becomes 0 and bit 0 becomes 750; the number of
			// dirty bits is unchanged.
			for (int j = 0, k=width-tempWidth; j < tempWidth; j++, k++)
				mDirtySpectra.set(k, tempBS1.get(j));
			for (int j = 0, k=0; j < tempBS2endpos; j++, k++)
				mDirtySpectra.set(k, tempBS2.get(j));

			final int numDirtySpectra4 = mDirtySpectra.cardinality();
			mLogger.v(0, "dirty spectra", mNumSpectraGenerated + "  " + (width - mNumSpectraGenerated) + "  " + numDirtySpectra1 + "  " + numDirtySpectra2 + "  " + numDirtySpectra3 + "  " + numDirtySpectra4);
			mLogger.v(0, "width/tempWidth", width + "    " + tempWidth);

			for (int j = 0; j < mInvGains.size(); j++)
				mLogger.v(0, "mInvGains A", mInvGains.get(j)[0] + "    " + (mInvGains.get(j)[0] - tempWidth) + "    " + (mInvGains.get(j)[0] - tempWidth + width) + "    " + mInvGains.get(j)[1]);
			final List<int[]> unwrappedInvGains = new ArrayList<int[]>();
			int loop = 0;
			// Gain positions were recorded in order, so a position smaller than the one before
			// means writing wrapped; each wrap adds a width to later entries, giving one
			// increasing timeline.
			for (int j = 0; j < mInvGains.size(); j++)
			{
				unwrappedInvGains.add(new int[]{mInvGains.get(j)[0] + loop * width, mInvGains.get(j)[1]});
				if (j < mInvGains.size()-1 && mInvGains.get(j+1)[0] < mInvGains.get(j)[0])
					loop++;
			}
			for (int j = 0; j < unwrappedInvGains.size(); j++)
				mLogger.v(0, "unwrapped", unwrappedInvGains.get(j)[0] + "    " + unwrappedInvGains.get(j)[1]);
			for (int j = 0; j < unwrappedInvGains.size(); j++)
				unwrappedInvGains.get(j)[0] = unwrappedInvGains.get(j)[0] - tempWidth;
			for (int j = 0; j < unwrappedInvGains.size(); j++)
				mLogger.v(0, "shifted", unwrappedInvGains.get(j)[0] + "    " + unwrappedInvGains.get(j)[1]);

			mInvGains.clear();

			// Built back to front: entries at or after the new start are kept and reduced below
			// the width, and the first one before the start is the gain in force there, so it is
			// moved to column 0 and older entries are dropped. E.g. width 1000, next 250, {0,8},
			// {600,4}, {100,16} after a wrap become {0,8}, {350,4}, {850,16}.
			for (int j = unwrappedInvGains.size()-1; j >= 0; j--)
			{
				if (unwrappedInvGains.get(j)[0] < 0)
				{
					mInvGains.add(0, unwrappedInvGains.get(j));
					mInvGains.get(0)[0] = 0;
					break;
				}
				else
				{
					mInvGains.add(0, unwrappedInvGains.get(j));
					while (mInvGains.get(0)[0] >= width)
						mInvGains.get(0)[0] -= width;
				}
			}
			if (!mInvGains.isEmpty())
				mInvGains.get(0)[0] = 0;
			for (int j = 0; j < mInvGains.size(); j++)
				mLogger.v(0, "mInvGains B", mInvGains.get(j)[0] + "  " + mInvGains.get(j)[1]);

			// Scrolls to the end, where the newest spectra now sit.
			mScrollPos = width;

			Logger.indent(-1);
			return true;
		}
		else if (mNumLoops != 0 && mNextSpectrumPos == 0)
			mNextSpectrumPos = getWidth();
		Logger.indent(-1);
		return true;
	}

	public void addSpectrum(final double[] spec)
	{
	}

	public void addSpectrumAtPos(final double[] spec, final int pos)
	{
	}

	private void addPendingMark()
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		// A mark is drawn only if the last gain entry starts at the current column, i.e. the
		// change was recorded since the last spectrum; otherwise the pending mark is dropped.
		if (mInvGains.get(mInvGains.size()-1)[0] == mNextSpectrumPos)
		{
			// For dB spectra the label is the maximum dB minus the largest allowed, so it is 0 or
			// negative; for other spectra it is the gain level.
			final int level = (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB ? -(PreferencesActivity.mMaxMaxDB - PreferencesActivity.mMaxDB) : invGainToGainLevel(PreferencesActivity.mInvGain));
			final String msg = Integer.toString(level);
			final int color = (mMarkPending == MarkType.GAIN_INC ? mColorScheme.mGainIncMarkColor : mColorScheme.mGainDecMarkColor);
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				mPaint.setColor(color);
				cv.drawLine(mNextSpectrumPos, 0,
					mNextSpectrumPos, height-1-0, mPaint);
				mPaint.setTextSize(mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
				mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				mPaint.setAntiAlias(true);
				int off = 0;
				if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
				{
					// Offsets are about one third of the "000" width per character, so the label
					// ends at the marker line, e.g. a two-digit level shifts left by two thirds.
					if (level >= 100)
						off = ((int)mGainChangeMsgWidth);
					else if (level >= 10)
						off = ((int)Math.round(mGainChangeMsgWidth*0.667));
					else
						off = ((int)Math.round(mGainChangeMsgWidth*0.333));
				}
				else
				{
					if (level <= -10)
						off = ((int)Math.round(mGainChangeMsgWidth*0.85));
					else if (level < 0)
						off = ((int)Math.round(mGainChangeMsgWidth*0.55));
					else
						off = ((int)Math.round(mGainChangeMsgWidth*0.333));
				}
				cv.drawText(msg, mNextSpectrumPos - off,
					mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE-2, mPaint);
				mPaint.setAntiAlias(false);
			}
			else
			{
				mPaint.setColor(color);
				cv.drawLine(width-1-mNextSpectrumPos, 0,
					width-1-mNextSpectrumPos, height-1-0, mPaint);

				// The label is drawn into its own rotated bitmap on a white background and then
				// copied to the right of the mirrored line, 18 pixels above the bottom, so it
				// reads upside down with the rest of the picture.
				mGainChangeMsgCv.mCV.drawColor(Color.WHITE);
				mPaint.setTextSize(mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
				mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				mPaint.setAntiAlias(true);
				int off = 0;
				if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
				{
					// In the rotated bitmap a shorter label needs a larger start offset to end up
					// next to the line after the flip.
					if (level >= 100)
						off = 1;
					else if (level >= 10)
						off = 1 + (int)Math.round(mGainChangeMsgWidth*0.333);
					else
						off = 1 + (int)Math.round(mGainChangeMsgWidth*0.667);
				}
				else
				{
					if (level <= -10)
						off = 1 + (int)Math.round(mGainChangeMsgWidth*0.15);
					else if (level < 0)
						off = 1 + (int)Math.round(mGainChangeMsgWidth*0.45);
					else
						off = 1 + (int)Math.round(mGainChangeMsgWidth*0.667);
				}
				mGainChangeMsgCv.mCV.drawText(msg, off,
					mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE-2, mPaint);
				mPaint.setAntiAlias(false);
				final Rect srcR = new Rect(0, 0, mGainChangeMsgCv.width(), mGainChangeMsgCv.height());
				final Rect tgtR = new Rect(srcR);
				tgtR.offset(width-1-mNextSpectrumPos+1, height - 18);
				cv.drawBitmap(mGainChangeMsgCv.mBM, srcR, tgtR, null);
			}

			// The mark takes a column of its own, so the spectrum that triggered it is drawn in
			// the next column, with the same wrap and trim bookkeeping as addSpectrum.
			if (mNextSpectrumPos >= width - 1)
				mNumLoops++;
			mNextSpectrumPos = (mNextSpectrumPos + 1) % width;
			mTrimStartPos = 0;
			mTrimEndPos = (mNumLoops == 0 ? mNextSpectrumPos : width);
			mMarkPending = MarkType.NONE;
		}
		else
			mMarkPending = MarkType.NONE;
	}

	private void addSpectrumUnquantized(final float[] spec)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		// Moves the strip one pixel left through the Temp1 copy, so the bitmap being drawn on is
		// never its own source, freeing the rightmost column for the new spectrum.
		if (mScreenFillSpectrogramBC != null)
		{
			final Rect r1 = new Rect(0, 0, mScreenFillSpectrogramBC.width(), mScreenFillSpectrogramBC.height());
			mScreenFillSpectrogramTemp1BC.mCV.drawBitmap(mScreenFillSpectrogramBC.mBM, r1, r1, null);
			final Rect r2 = new Rect(r1);
			r2.left--;
			r2.right--;
			mScreenFillSpectrogramBC.mCV.drawBitmap(mScreenFillSpectrogramTemp1BC.mBM, r1, r2, null);
		}

		final int startbin = Math.min(PreferencesActivity.mSpectrogramStartBin, spec.length-1);
		final int end      = Math.min(PreferencesActivity.mSpectrogramEndBin, spec.length-1);
		final int numBins  = mNumBins;
		final int binStep  = mBinStep;
		final Paint[] paints = mColorScheme.mPaints;
		// Levels are value / invGain for amplitude and power, and value * 256 / maxDB for dB,
		// rounded and clamped to 0..255; e.g. 50 dB with maxDB 100 gives 128.5, stored as 128.
		float gain = 1.0f / PreferencesActivity.mInvGain;
		if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
			gain = 256.0f / PreferencesActivity.mMaxDB;
		int x;
		if (!PreferencesActivity.mUseUpsideDownUI)
		{
			int val;
			x = mNextSpectrumPos;
			// In the normal layout low frequencies are at the bottom, so rows go upward from the
			// start bin, one row per binStep bins.
			int y = height - 1 - startbin;
			for (int i = startbin; i < end; i += binStep, y--)
			{
				val = (int)(spec[i] * gain + 0.5f);
				if (val < 0)
					val = 0;
				else if (val > 255)
					val = 255;
				cv.drawPoint(x, y, paints[val]);
			}
		}
		else
		{
			int val;
			// The upside-down layout mirrors the column and draws from row 0 downward across all
			// bins.
			x = width - 1 - mNextSpectrumPos;
			int y = 0;
			for (int i = 0; i < numBins; i += binStep, y++)
			{
				val = (int)(spec[i] * gain + 0.5f);
				if (val < 0)
					val = 0;
				else if (val > 255)
					val = 255;
				cv.drawPoint(x, y, paints[val]);
			}
		}

		if (mScreenFillSpectrogramBC != null)
		{
			// Copies the column just drawn, in pixel coordinates, into the strip's free rightmost
			// column.
			final Rect r1 = new Rect(x, 0, x+1, mScreenFillSpectrogramBC.height());
			final Rect r2 = new Rect(mScreenFillSpectrogramBC.width()-1, 0, mScreenFillSpectrogramBC.width(), mScreenFillSpectrogramBC.height());
			mScreenFillSpectrogramBC.mCV.drawBitmap(mSpectrogramBC.mBM, r1, r2, null);
		}
	}

	private void addSpectrumAlreadyQuantized(final int[] spec)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		if (mScreenFillSpectrogramBC != null)
		{
			final Rect r1 = new Rect(0, 0, mScreenFillSpectrogramBC.width(), mScreenFillSpectrogramBC.height());
			mScreenFillSpectrogramTemp1BC.mCV.drawBitmap(mScreenFillSpectrogramBC.mBM, r1, r1, null);
			final Rect r2 = new Rect(r1);
			r2.left--;
			r2.right--;
			mScreenFillSpectrogramBC.mCV.drawBitmap(mScreenFillSpectrogramTemp1BC.mBM, r1, r2, null);
		}

		final int startbin = Math.min(PreferencesActivity.mSpectrogramStartBin, spec.length-1);
		final int end      = Math.min(PreferencesActivity.mSpectrogramEndBin, spec.length-1);
		final int numBins  = mNumBins;
		final int binStep  = mBinStep;
		final Paint[] paints = mColorScheme.mPaints;
		int x;
		if (!PreferencesActivity.mUseUpsideDownUI)
		{
			x = mNextSpectrumPos;
			int y = height - 1 - startbin;
			for (int i = startbin; i < end; i += binStep, y--)
				cv.drawPoint(x, y, paints[spec[i]]);
		}
		else
		{
			x = width - 1 - mNextSpectrumPos;
			int y = 0;
			for (int i = 0; i < numBins; i += binStep, y++)
				cv.drawPoint(x, y, paints[spec[i]]);
		}

		if (mScreenFillSpectrogramBC != null)
		{
			final Rect r1 = new Rect(x, 0, x+1, mScreenFillSpectrogramBC.height());
			final Rect r2 = new Rect(mScreenFillSpectrogramBC.width()-1, 0, mScreenFillSpectrogramBC.width(), mScreenFillSpectrogramBC.height());
			mScreenFillSpectrogramBC.mCV.drawBitmap(mSpectrogramBC.mBM, r1, r2, null);
		}
	}

	public void addSpectrum(final float[] specf, final int[] specQuantized)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		// Clears the dirty bit of the column about to be written before any pending mark moves the
		// position on.
		if (mDirtySpectra.get(mNextSpectrumPos))
		{
			mDirtySpectra.clear(mNextSpectrumPos);
			mNumSpectraGenerated++;
		}

		if (mMarkPending != MarkType.NONE)
			addPendingMark();

		if (specQuantized != null)
			addSpectrumAlreadyQuantized(specQuantized);
		else
			addSpectrumUnquantized(specf);

		// Advancing from the last column wraps to 0 and counts a loop; the trim then covers the
		// written columns, or the whole width once looped. E.g. width 1000 and next 999 give next
		// 0, one loop and trimEnd 1000.
		if (mNextSpectrumPos >= width - 1)
			mNumLoops++;
		mNextSpectrumPos = (mNextSpectrumPos + 1) % width;
		mTrimStartPos = 0;
		mTrimEndPos = (mNumLoops == 0 ? mNextSpectrumPos : width);
	}

	/**
	 * Like addPendingMark but at a given column and without advancing any position; dir 1 picks
	 * the increase colour, and the level comes from the stored gain or maximum dB.
	 */
	private void addPostRecordingMark(final int pos, final int dir, final float invGainOrMaxDB)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		final int level = (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB ? -(PreferencesActivity.mMaxMaxDB - Math.round(invGainOrMaxDB)) : invGainToGainLevel((int)invGainOrMaxDB));
		final String msg = Integer.toString(level);
		final int color = (dir == 1 ? mColorScheme.mGainIncMarkColor : mColorScheme.mGainDecMarkColor);
		if (!PreferencesActivity.mUseUpsideDownUI)
		{
			mPaint.setColor(color);
			cv.drawLine(pos, 0,
				pos, height-1-0, mPaint);
			mPaint.setTextSize(mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
			mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			mPaint.setAntiAlias(true);
			int off = 0;
			if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
			{
				if (level >= 100)
					off = ((int)mGainChangeMsgWidth);
				else if (level >= 10)
					off = ((int)Math.round(mGainChangeMsgWidth*0.667));
				else
					off = ((int)Math.round(mGainChangeMsgWidth*0.333));
			}
			else
			{
				if (level <= -10)
					off = ((int)Math.round(mGainChangeMsgWidth*0.85));
				else if (level < 0)
					off = ((int)Math.round(mGainChangeMsgWidth*0.55));
				else
					off = ((int)Math.round(mGainChangeMsgWidth*0.333));
			}
			cv.drawText(msg, pos - off,
				mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE-2, mPaint);
			mPaint.setAntiAlias(false);
		}
		else
		{
			mPaint.setColor(color);
			cv.drawLine(width-1-pos, 0,
				width-1-pos, height-1-0, mPaint);

			mGainChangeMsgCv.mCV.drawColor(Color.WHITE);
			mPaint.setTextSize(mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE);
			mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			mPaint.setAntiAlias(true);
			int off = 0;
			if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
			{
				if (level >= 100)
					off = 1;
				else if (level >= 10)
					off = 1 + (int)Math.round(mGainChangeMsgWidth*0.333);
				else
					off = 1 + (int)Math.round(mGainChangeMsgWidth*0.667);
			}
			else
			{
				if (level <= -10)
					off = 1 + (int)Math.round(mGainChangeMsgWidth*0.15);
				else if (level < 0)
					off = 1 + (int)Math.round(mGainChangeMsgWidth*0.45);
				else
					off = 1 + (int)Math.round(mGainChangeMsgWidth*0.667);
			}
			mGainChangeMsgCv.mCV.drawText(msg, off,
				mOwner.mMainView.SPECTROGRAM_MSG_TEXT_SIZE-2, mPaint);
			mPaint.setAntiAlias(false);
			final Rect srcR = new Rect(0, 0, mGainChangeMsgCv.width(), mGainChangeMsgCv.height());
			final Rect tgtR = new Rect(srcR);
			tgtR.offset(width-1-pos+1, height - 18);
			cv.drawBitmap(mGainChangeMsgCv.mBM, srcR, tgtR, null);
		}
	}

	private void addSpectrumUnquantizedAtPos(final float[] spec, final int pos)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		final int startbin = Math.min(PreferencesActivity.mSpectrogramStartBin, spec.length-1);
		final int end      = Math.min(PreferencesActivity.mSpectrogramEndBin, spec.length-1);
		final int numBins  = mNumBins;
		final int binStep  = mBinStep;
		final Paint[] paints = mColorScheme.mPaints;

		int i;
		// Finds the value in force at pos; an entry starting exactly at pos marks a gain-change
		// column, +1 when its stored value is smaller than the one before (a gain increase) and -1
		// otherwise.
		float invGainOrMaxDB = mInvGains.get(0)[1];
		int invGainState = 0;
		for (i = 1; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] < pos)
				invGainOrMaxDB = mInvGains.get(i)[1];
			else if (mInvGains.get(i)[0] == pos)
			{
				invGainOrMaxDB = mInvGains.get(i)[1];
				invGainState = (mInvGains.get(i)[1] < mInvGains.get(i-1)[1] ? 1 : -1);
				break;
			}
			else
				break;
		}

		if (mDirtySpectra.get(pos))
		{
			mDirtySpectra.clear(pos);
			mNumSpectraGenerated++;
		}

		// A gain-change column shows only its marker, not spectrum data.
		if (invGainState != 0)
			addPostRecordingMark(pos, invGainState, invGainOrMaxDB);
		else
		{
			// The gain comes from the entry in force at pos, not the current preference, so
			// repainted columns keep the gain they were recorded with.
			float gain = 1.0f / invGainOrMaxDB;
			if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
				gain = 256.0f / invGainOrMaxDB;
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				int val = 0;
				int x = pos;
				int y = height - 1 - startbin;
				for (i = startbin; i < end; i += binStep, y--)
				{
					val = (int)(spec[i] * gain + 0.5f);
					if (val < 0)
						val = 0;
					else if (val > 255)
						val = 255;
					cv.drawPoint(x, y, paints[val]);
				}
			}
			else
			{
				int val = 0;
				int x = width - 1 - pos;
				int y = 0;
				for (i = 0; i < numBins; i += binStep, y++)
				{
					val = (int)(spec[i] * gain + 0.5f);
					if (val < 0)
						val = 0;
					else if (val > 255)
						val = 255;
					cv.drawPoint(x, y, paints[val]);
				}
			}
		}
	}

	private void addSpectrumAlreadyQuantizedAtPos(final int[] spec, final int pos)
	{
		final Canvas cv = mSpectrogramBC.mCV;
		final int width = cv.getWidth();
		final int height = cv.getHeight();

		final int startbin = Math.min(PreferencesActivity.mSpectrogramStartBin, spec.length-1);
		final int end      = Math.min(PreferencesActivity.mSpectrogramEndBin, spec.length-1);
		final int numBins  = mNumBins;
		final int binStep  = mBinStep;
		final Paint[] paints = mColorScheme.mPaints;

		int i;
		float invGainOrMaxDB = mInvGains.get(0)[1];
		int invGainState = 0;
		for (i = 1; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] < pos)
				invGainOrMaxDB = mInvGains.get(i)[1];
			else if (mInvGains.get(i)[0] == pos)
			{
				invGainOrMaxDB = mInvGains.get(i)[1];
				invGainState = (mInvGains.get(i)[1] < mInvGains.get(i-1)[1] ? 1 : -1);
				break;
			}
			else
				break;
		}

		if (mDirtySpectra.get(pos))
		{
			mDirtySpectra.clear(pos);
			mNumSpectraGenerated++;
		}

		if (invGainState != 0)
			addPostRecordingMark(pos, invGainState, invGainOrMaxDB);
		else
		{
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				int x = pos;
				int y = height - 1 - startbin;
				for (i = startbin; i < end; i += binStep, y--)
					cv.drawPoint(x, y, paints[spec[i]]);
			}
			else
			{
				int x = width - 1 - pos;
				int y = 0;
				for (i = 0; i < numBins; i += binStep, y++)
					cv.drawPoint(x, y, paints[spec[i]]);
			}
		}
	}

	/**
	 * Repaints one logical column after a change or trim: it clears the dirty bit, then draws
	 * either the gain-change marker or the spectrum using the gain in force at pos.
	 */
	public void addSpectrumAtPos(final float[] specf, final int[] specQuantized, final int pos)
	{
		float invGainOrMaxDB = mInvGains.get(0)[1];
		int invGainState = 0;
		for (int i = 1; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] < pos)
				invGainOrMaxDB = mInvGains.get(i)[1];
			else if (mInvGains.get(i)[0] == pos)
			{
				invGainOrMaxDB = mInvGains.get(i)[1];
				invGainState = (mInvGains.get(i)[1] < mInvGains.get(i-1)[1] ? 1 : -1);
				break;
			}
			else
				break;
		}

		if (mDirtySpectra.get(pos))
		{
			mDirtySpectra.clear(pos);
			mNumSpectraGenerated++;
		}

		if (invGainState != 0)
			addPostRecordingMark(pos, invGainState, invGainOrMaxDB);
		else if (specQuantized != null)
			addSpectrumAlreadyQuantizedAtPos(specQuantized, pos);
		else
			addSpectrumUnquantizedAtPos(specf, pos);
	}

	/**
	 * Unlike the add methods, this includes an entry starting exactly at pos, then rebuilds the
	 * shared lookup table only if that value differs from the one it was last built for.
	 */
	public void updateGainOrMaxDB(final int pos, final int baseFrequencyNumBins)
	{
		int invGainOrMaxDB = mInvGains.get(0)[1];
		for (int i = 0; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] <= pos)
				invGainOrMaxDB = mInvGains.get(i)[1];
			else
				break;
		}
		if (mLookupTableInvGainOrMaxDB != invGainOrMaxDB)
			generateSpectraLookupTable(invGainOrMaxDB, baseFrequencyNumBins);
	}

	public void changeGainWhileRecording(final int inv)
	{
		mLogger.v(1, "Sp:changeGainWhileRecording", mNextSpectrumPos + "  " + mNumLoops + " " + "  " + inv + "  " + mMarkPending);
		for (int i = 0; i < mInvGains.size(); i++)
			mLogger.v(0, "mInvGains A", mInvGains.get(i)[0] + "  " + mInvGains.get(i)[1]);
		// An unchanged value adds nothing; a smaller stored value means a higher gain, so it is
		// flagged as an increase. The new entry starts at the column the next spectrum goes to,
		// where addPendingMark draws the marker.
		if (mInvGains.get(mInvGains.size()-1)[1] != inv)
		{
			mMarkPending = (mInvGains.get(mInvGains.size()-1)[1] > inv ? MarkType.GAIN_INC : MarkType.GAIN_DEC);
			mLogger.v(0, "Sp:changeGainWhileRecording", mMarkPending + " ");
			mInvGains.add(new int[]{mNextSpectrumPos, inv});
			for (int i = 0; i < mInvGains.size(); i++)
				mLogger.v(0, "mInvGains B", mInvGains.get(i)[0] + "  " + mInvGains.get(i)[1]);
			Logger.indent(-1);
		}
	}

	/**
	 * Applies inv to the inclusive column range [range[0], range[1]]: first it marks dirty every
	 * column whose gain will change, then it edits the entry list so the range has the new value
	 * and the old value resumes at range[1].
	 */
	public void changeGainWhilePaused(final int[] range, final int inv)
	{
		mLogger.v(1, "Sp:changeGainWhilePaused", " ");
		for (int i = 0; i < mInvGains.size(); i++)
		{
			mLogger.v(0, "mInvGains A", range[0] + "  " + range[1] + "  " + mInvGains.get(i)[0] + "  " + mInvGains.get(i)[1]);
		}
		int lastGainVal = mInvGains.get(0)[1];
		int lastVal = mInvGains.get(0)[1];
		int idx = 0;
		int marki = range[0];
		// Mark dirty every spectrum in the range whose gain changes
		for (int i = 0; i < mInvGains.size(); i++)
		{
			if (mInvGains.get(i)[0] <= range[1])
			{
				if (mInvGains.get(i)[0] >= range[0])
				{
					if (lastVal != inv)
					{
						for (int j = marki; j <= mInvGains.get(i)[0]; j++)
							markDirtySpectrum(j);
					}

					marki = mInvGains.get(i)[0];
				}

				lastVal = mInvGains.get(i)[1];
				continue;
			}
			else
			{
				if (lastVal != inv)
				{
					for (int j = marki; j <= range[1]; j++)
						markDirtySpectrum(j);
				}
				marki = range[1];
				break;
			}
		}
		// Covers a range that runs past the last entry, where the final value applies up to
		// range[1].
		if (marki != range[1] && lastVal != inv)
		{
			for (int j = marki; j <= range[1]; j++)
				markDirtySpectrum(j);
		}

		// Sets or inserts an entry at range[0]; lastGainVal keeps the value that was in force
		// there before the change.
		for (idx = 0; idx < mInvGains.size(); idx++)
		{
			if (mInvGains.get(idx)[0] == range[0])
			{
				lastGainVal = mInvGains.get(idx)[1];
				mInvGains.get(idx)[1] = inv;
				break;
			}
			else if (mInvGains.get(idx)[0] > range[0])
			{
				mInvGains.add(idx, new int[]{range[0], inv});
				if (idx > 0)
					lastGainVal = mInvGains.get(idx-1)[1];
				break;
			}
		}
		if (idx == mInvGains.size()) // No entry at or beyond range[0], append one
		{
			mInvGains.add(new int[]{range[0], inv});
			if (idx > 0)
				lastGainVal = mInvGains.get(idx-1)[1];
		}
		idx++;
		// Entries inside the range are removed, lastGainVal taking each removed value so the
		// latest one can resume at range[1]; an entry already at range[1] is kept, otherwise a
		// restore entry is inserted before the first later one. E.g. {0,8}, {500,4} with range
		// 100..300 and inv 2 become {0,8}, {100,2}, {300,8}, {500,4}.
		for (; idx < mInvGains.size(); idx++)
		{
			if (mInvGains.get(idx)[0] < range[1])
			{
				lastGainVal = mInvGains.get(idx)[1];
				mInvGains.remove(idx--);
			}
			else if (mInvGains.get(idx)[0] == range[1])
			{
				lastGainVal = mInvGains.get(idx)[1];
				break;
			}
			else if (mInvGains.get(idx)[0] > range[1])
			{
				mInvGains.add(idx, new int[]{range[1], lastGainVal});
				break;
			}
		}
		// When the range reaches the end of the list, a restore entry is added unless range[1] is
		// the trim end, where no columns follow.
		if (idx == mInvGains.size() && range[1] != mTrimEndPos)
		{
			mInvGains.add(new int[]{range[1], lastGainVal});
		}
		for (int i = 0; i < mInvGains.size(); i++)
			mLogger.v(0, "mInvGains B", range[0] + "  " + range[1] + "  " + mInvGains.get(i)[0] + "  " + mInvGains.get(i)[1]);
		// Drops entries that repeat the value before them, so adjacent entries always differ and
		// the AtPos lookups see a change wherever an entry begins.
		for (int i = 1; i < mInvGains.size(); i++)
			if (mInvGains.get(i)[1] == mInvGains.get(i-1)[1])
				mInvGains.remove(i--);
		for (int i = 0; i < mInvGains.size(); i++)
			mLogger.v(0, "mInvGains C", range[0] + "  " + range[1] + "  " + mInvGains.get(i)[0] + "  " + mInvGains.get(i)[1]);
		Logger.indent(-1);
	}
}
