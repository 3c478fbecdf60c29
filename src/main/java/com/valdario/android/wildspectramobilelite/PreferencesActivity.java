/*
 * Shows and edits the settings of an audio spectrum display, and keeps most settings as public
 * static fields that other code reads directly. onCreate builds each spinner and check box and
 * loads the saved file through readPrefs. It then copies each loaded value into a matching Ori
 * field, and initUI pushes the values into the widgets. While the screen is open, widget listeners
 * update the statics live and rerun hardware, size and dependency checks. OK copies the widgets
 * back with writePrefsFromUI, writes the file and returns a status string; otherwise onPause
 * copies the Ori values back. A worker thread can probe AudioRecord for usable sample rates behind
 * a determinate progress dialog, and static helpers adjust gain, scales, beat rate and orientation
 * from outside the screen.
 */
package com.valdario.android.wildspectramobilelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class PreferencesActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, View.OnKeyListener {
	//Preferences
	private boolean initingUI = false;
	/**
	 * Stays true until OK is pressed. onPause reads it to choose between rolling the live-edited
	 * statics back to their Ori snapshots and keeping the new values.
	 */
	private boolean mRestoreOriginalValuesOnExit = true;
	private SeekBar mInvFlingSensitivitySeekBar = null;
	private Button mScanSampleOptionsButton = null;
	private Button mCancelButton = null;
	private Button mOKButton = null;
	/**
	 * Lets the anonymous listener and Runnable classes reach the activity, where this would name
	 * the inner object.
	 */
	private PreferencesActivity mSelf = this;
	
	//Main Menu placement
	private int mScreenHeightCurrent = 0;
	/**
	 * Screen height seen by the previous setScreenHeight call. It is saved across recreation, so a
	 * change in screen height, such as after a rotation, can shift mWindowHeight by the same
	 * amount.
	 */
	private int mScreenHeightPast = 0;
	/**
	 * Window height handed in through the intent extras; its gap to the screen height is taken as
	 * the status bar height.
	 */
	private int mWindowHeight = 0;
	/**
	 * Height of one UI row from the intent extras; setScreenHeight subtracts it from the free
	 * height.
	 */
	private int mUIRowHeight = 0;
	/**
	 * Replaced by screen height minus window height whenever the two differ, otherwise keeps its
	 * last value.
	 */
	private int mStatusBarHeight = 25; //Expected default size
	/**
	 * Screen height less status bar and one UI row, the space determineIfSpectrogramIsTooBig
	 * checks the bin count against. It stays 0 until setScreenHeight runs.
	 */
	private int mMinViewHeight = 0;
	/**
	 * Limits the hidden status bar warning to the first time per activity instance.
	 */
	private boolean mShowedStatusBarWarningOnce = false;
	
	//Progress Dialogs
	private String mSampleSizeRateScanResultsMsg = "";
	/**
	 * Used as both title and message each time onPrepareDialog readies the progress dialog.
	 */
	private String mProgressDialogMsg = "";
	/**
	 * Set by onPrepareDialog and cleared by closeDeterminateProgressDialog. The progress setters
	 * do nothing while it is null.
	 */
	private Dialog mDeterminateProgressDialog = null;
	/**
	 * Id of the last dialog prepared with a mode; onCancel reads it to tell which dialog was
	 * cancelled.
	 */
	private int mDialogMode = 0;
	/**
	 * Set by onCancel for the progress dialog. While it is set, progress updates are dropped and
	 * the scan loop and result handling stop.
	 */
	private boolean mDeterminateDialogCanceled = false;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; each must stay
	 * distinct from the others.
	 */
	protected static final int DLOG_NONE_ID = 0;
	protected static final int DLOG_DETERMINATE_PROGRESS_ID = 2;
	protected static final int DLOG_BACK_BUTTON_NOTICE_ID = 3;
	protected static final int DLOG_ORI_FLIP_WARNING_ID = 10;
	protected static final int DLOG_STATUS_BAR_WARNING_ID = 11;
	protected static final int DLOG_SPECTROGRAM_HEIGHT_WARNING_ID = 12;
	protected static final int DLOG_SAMPLE_RATE_SCAN_NEEDED_1_ID = 20;
	protected static final int DLOG_SAMPLE_RATE_SCAN_NEEDED_2_ID = 21;
	protected static final int DLOG_SAMPLE_RATE_SCAN_RESULTS_ID = 22;
	protected static final int DLOG_BEAT_RATE_NOTICE_ID = 30;
	
	//Preferences Data Members
	public static final String mPrefsFilename = "Preferences.txt";
	public static final String mSampleRatesFilename = "SampleRatesFilename.txt";
	/**
	 * Written as the first line by writePrefs. readPrefs picks its field layout from this number,
	 * so a new layout needs a new number and a matching case there.
	 */
	private static final int mPrefsFileVersion = 6;

	//For fling to move between UI modes and screens
	public static final int MIN_INV_FLING_SENSITIVITY = 1;
	public static final int MAX_INV_FLING_SENSITIVITY = 30;
	public static final int mDefaultInvFlingSensitivity = 20;
	/**
	 * Not written by writePrefs and not rolled back by onPause, so a change from the seek bar
	 * lasts for the process.
	 */
	public static int mInvFlingSensitivity = mDefaultInvFlingSensitivity;
	
	//Flag to force main menu to update/reset at certain points while in prefs (i.e. titles, visiblities, etc.)
	public static final int mDefaultMovePrefsAndExtrasToFront = 0;
	/**
	 * Saved as 0 or 1. A change on OK also raises mResetMainMenu.
	 */
	public static int mMovePrefsAndExtrasToFront = mDefaultMovePrefsAndExtrasToFront;
	/**
	 * Raised by OK when mMovePrefsAndExtrasToFront differs from its snapshot; nothing in this
	 * class clears it.
	 */
	public static boolean mResetMainMenu = false;
	private static boolean mSampleOptionsHaveBeenScanned = false;
	
	//Default values
	private static final String[] mSourceChoicesAPI1 = {
		"Default (OS 1.0+)", "Mic (OS 1.0+)"
	};
	/**
	 * The source lists grow with the platform API level. onCreate and initUI choose one from
	 * Build.VERSION.SDK_INT (7 and up, 4 and up, else the first), and the saved source is a
	 * position in that list.
	 */
	private static final String[] mSourceChoicesAPI4 = {
		"Default (OS 1.0+)", "Mic (OS 1.0+)", "Voice Uplink (OS 1.6+)", "Voice Downlink (OS 1.6+)", "Voice Call (OS 1.6+)"
	};
	private static final String[] mSourceChoicesAPI7 = {
		"Default (OS 1.0+)", "Mic (OS 1.0+)", "Voice Uplink (OS 1.6+)", "Voice Downlink (OS 1.6+)", "Voice Call (OS 1.6+)", "Camcorder (OS 2.1+)", "Voice Recognition (OS 2.1+)"
	};
	/**
	 * Position in the source list, so 1 is the second entry. initUI clamps it to the list shown on
	 * the running API level.
	 */
	public static final int mDefaultSource = 1;
	public static int mSource = mDefaultSource;
	/**
	 * Full sampling list, which readScannedSamplingOptionsFromFile replaces in onCreate before the
	 * spinner adapter is built. Every entry must keep the form bits, "bit,", rate, unit, because
	 * parseSampleBytesRate splits on spaces and reads the first and third words.
	 */
	private static String[] mSamplingSizeRateChoices = {
		"8 bit, 8000 Hz",
		"8 bit, 11025 Hz",
		"8 bit, 12000 Hz",
		"8 bit, 16000 Hz",
		"8 bit, 22050 Hz",
		"8 bit, 24000 Hz",
		"8 bit, 32000 Hz",
		"8 bit, 44100 Hz",
		"8 bit, 48000 Hz",
		
		"16 bit, 8000 Hz",
		"16 bit, 11025 Hz",
		"16 bit, 12000 Hz",
		"16 bit, 16000 Hz",
		"16 bit, 22050 Hz",
		"16 bit, 24000 Hz",
		"16 bit, 32000 Hz",
		"16 bit, 44100 Hz",
		"16 bit, 48000 Hz"
	};
	public static final int mDefaultSampleRate = 8000;
	public static int mSampleRate = mDefaultSampleRate;
	/**
	 * Bytes per sample, 1 or 2, taken as the bit label divided by 8.
	 */
	public static final int mDefaultSampleBytes = 2;
	public static int mSampleBytes = mDefaultSampleBytes;
	public static final int mDefaultNumChannels = 1; //N.B., only mono is currently supported
	public static int mNumChannels = mDefaultNumChannels;
	/**
	 * Transform length in samples. N samples give N/2+1 bins, so 256 gives 129, the value
	 * mDefaultSpectrogramEndBin and mSpectrogramEndBin start from.
	 */
	public static final int mDefaultTransformFrames = 256;
	public static int mTransformFrames = mDefaultTransformFrames;
	/**
	 * Labels must parse as plain integers, since initUI, the size checks and writePrefsFromUI pass
	 * them to Integer.parseInt. onCreate may replace this array with a shorter one.
	 */
	private static String[] mTransformFramesChoices = {
		"64",
		"128",
		"256",
		"512",
		"1024",
		"2048",
		"4096",
		"8192",
		"16384",
		"32768",
		"65536"
	};
	/**
	 * Position in WindowFtn.mTypeNames, used directly as the spinner position.
	 */
	public static final int mDefaultWindowType = 1;
	public static int mWindowType = mDefaultWindowType;
	private static final String[] mWindowTypeChoices = WindowFtn.mTypeNames;
	/**
	 * Stored as the spinner position, so the order of mSpectrumTypeChoices must line up with the
	 * Recording.SPECTRUM_TYPE_* values the code compares it to.
	 */
	public static final int mDefaultSpectrumType = Recording.SPECTRUM_TYPE_DB;
	public static int mSpectrumType = mDefaultSpectrumType;
	private static final String[] mSpectrumTypeChoices = {
		"Spectrum, Amplitude",
		"Spectrum, Power",
		"Spectrum, dB",
		
		"1/N Octave Bands, Amplitude",
		"1/N Octave Bands, Power",
		"1/N Octave Bands, dB"
	};
	/**
	 * Bands per octave. initUI selects position mNumOctaveDivisions-3, which suits the
	 * single-entry list onCreate installs, where 3 maps to position 0.
	 */
	public static final int mDefaultNumOctaveDivisions = 3;
	public static int mNumOctaveDivisions = mDefaultNumOctaveDivisions;
	private static String[] mNumOctaveDivisionsChoices = {
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"10",
		"11",
		"12"
	};
	/**
	 * Only 440 and 1000 round-trip through the UI: initUI selects position 0 for 440 and position
	 * 1 for any other value.
	 */
	public static final int mDefaultBaseOctaveFrequency = 1000;
	public static int mBaseOctaveFrequency = mDefaultBaseOctaveFrequency;
	private static final String[] mBaseOctaveFrequencyChoices = {
		"440 Hz",
		"1000 Hz"
	};
	/**
	 * Start and end frequencies are whole kHz kept in Hz. initUI divides by 1000 to get the
	 * spinner position, and writePrefsFromUI multiplies the label number by 1000.
	 */
	public static final int mDefaultSpectrogramStartFrequency = 0;
	public static int mSpectrogramStartFrequency = mDefaultSpectrogramStartFrequency;
	private static final String[] mFrequencyRangeChoices = {
		"0 kHz",
		"1 kHz",
		"2 kHz",
		"3 kHz",
		"4 kHz",
		"5 kHz",
		"6 kHz",
		"7 kHz",
		"8 kHz",
		"9 kHz",
		"10 kHz",
		"11 kHz",
		"12 kHz",
		"13 kHz",
		"14 kHz",
		"15 kHz",
		"16 kHz",
		"17 kHz",
		"18 kHz",
		"19 kHz",
		"20 kHz",
		"21 kHz",
		"22 kHz",
		"23 kHz",
		"24 kHz"
	};
	/**
	 * Last entry times 1000: (25-1)*1000 = 24000 Hz.
	 */
	public static final int mDefaultSpectrogramEndFrequency = (mFrequencyRangeChoices.length-1)*1000;
	public static int mSpectrogramEndFrequency = mDefaultSpectrogramEndFrequency;
	/**
	 * Always ends up 0, because readPrefs and writePrefsFromUI both force it, whatever the file
	 * holds.
	 */
	public static final int mDefaultDoublePrecisionFloats = 0;
	public static int mDoublePrecisionFloats = mDefaultDoublePrecisionFloats;
	
	public static final int mDefaultSubtractMeanSignal = 0;
	public static int mSubtractMeanSignal = mDefaultSubtractMeanSignal;
	public static final int mDefaultShowStatusBar = 1;
	public static int mShowStatusBar = mDefaultShowStatusBar;
	public static final int mDefaultKeepScreenAwake = 1;
	public static int mKeepScreenAwake = mDefaultKeepScreenAwake;
	public static final int mDefaultKeepScreenBright = 1;
	public static int mKeepScreenBright = mDefaultKeepScreenBright;
	public static final int mDefaultShowOccasionalHelpMsgs = 1;
	public static int mShowOccasionalHelpMsgs = mDefaultShowOccasionalHelpMsgs;
	/**
	 * Multiplier from 1 to 4. initUI selects position mUIScalar-1, and readPrefs raises values
	 * below 1 to 1.
	 */
	public static final int mDefaultUIScalar = 1;
	public static int mUIScalar = mDefaultUIScalar;
	private static final String[] mUIScalarChoices = {
		"1X",
		"2X",
		"3X",
		"4X"
	};
	/**
	 * Height in pixels, or -1 for the "None" entry. The entries are one more than a power of two,
	 * and initUI finds the position from the number of doublings above 17 px.
	 */
	public static final int mDefaultMinSpectrogramHeight = 257;
	public static int mMinSpectrogramHeight = mDefaultMinSpectrogramHeight;
	private static final String[] mMinSpectrogramHeightChoices = {
		"None",
		"17 px",
		"33 px",
		"65 px",
		"129 px",
		"257 px",
		"513 px",
		"1025 px",
		"2049 px",
		"4097 px",
		"8193 px"
	};
	/**
	 * Kept in seconds. Minute labels are multiplied by 60 on OK, so "4 mins" stores 240.
	 */
	public static final int mDefaultMaxRecordingSecs = 240;
	public static int mMaxRecordingSecs = mDefaultMaxRecordingSecs;
	private static final String[] mMaxRecordingSecsChoices = {
		"15 secs",
		"30 secs",
		"1 min",
		"2 mins",
		"4 mins",
		"8 mins",
		"16 mins",
		"32 mins"
	};
	/**
	 * Spinner position equals the stored value: 0 shows gaps and 1 repeats the last spectrum.
	 */
	public static final int mDefaultSkippedSpectraMethod = Spectrogram.SKIPPED_SPECTRA_METHOD_FILL_WITH_LAST_SPECTRUM;
	public static int mSkippedSpectraMethod = mDefaultSkippedSpectraMethod;
	private static final String[] mSkippedSpectraMethodChoices = {
		"Show gaps", //0
		"Fill with last spectrum" //1
	};
	/**
	 * Frames per second. initUI selects the label whose number matches and falls back to the first
	 * entry, 1 fps.
	 */
	public static final int mDefaultMaxFrameRate = 15;
	public static int mMaxFrameRate = mDefaultMaxFrameRate;
	private static final String[] mMaxFrameRateChoices = {
		"1 fps",
		"2 fps",
		"3 fps",
		"4 fps",
		"5 fps",
		"7 fps",
		"10 fps",
		"15 fps",
		"20 fps",
		"25 fps",
		"30 fps",
	};
	public static final int mDefaultShowMeter = 1;
	public static int mShowMeter = mDefaultShowMeter;
	public static final int mDefaultShowBeats = 0;
	public static int mShowBeats = mDefaultShowBeats;
	/**
	 * The first three entries are special: two automatic modes, then "Other" for a typed value.
	 * Entries from index 3 on must start with the rate and a space, because the code parses the
	 * text before the first space. Rates are 3600 times beats per second, so 21600 is 6/s.
	 */
	private static String[] mTargetBeatRateSettingChoices = {
		"Auto 1/s",
		"Auto .5/s",
		"Other",
		"18000 (5/s)",
		"19800 (5.5/s)",
		"21600 (6/s)",
		"25200 (7/s)",
		"28800 (8/s)",
		"36000 (10/s)"
	};
	/**
	 * -999998 selects the second automatic entry and -999999 the first. Positive values are typed
	 * or listed rates.
	 */
	private static final int mDefaultTargetBeatRate = -999998;
	/**
	 * Holds either one of the two automatic codes or a positive rate; it is private and read
	 * through getTargetBeatRate.
	 */
	private static int mTargetBeatRateSetting = mDefaultTargetBeatRate;
	/**
	 * Rate last computed by setTargetBeatRate while an automatic mode is on; starts at 6 beats per
	 * second.
	 */
	private static int mTargetBeatRate = 3600*6; //6/s
	/**
	 * A positive manual setting wins. Either automatic code is negative, so the computed rate is
	 * returned instead.
	 */
	public static int getTargetBeatRate() {return mTargetBeatRateSetting>0?mTargetBeatRateSetting:mTargetBeatRate;}
	public static final int mDefaultIntegratedSpectra = 0;
	public static int mShowIntegratedSpectra = mDefaultIntegratedSpectra;
	public static final int mDefaultShowWaveform = 1;
	public static int mShowWaveform = mDefaultShowWaveform;
	public static final int mDefaultShowSpectrum = 1;
	public static int mShowSpectrum = mDefaultShowSpectrum;
	public static final int mDefaultSpectrogram = 1;
	public static int mShowSpectrogram = mDefaultSpectrogram;
	/**
	 * Index into mPaletteChoices, equal to the spinner position. readPrefs shifts stored values of
	 * 3 or more up by one for version 2 files so they land on this list.
	 */
	public static final int mDefaultSpectrogramPalette = 7;
	public static int mSpectrogramPalette = mDefaultSpectrogramPalette;
	private static final String[] mPaletteChoices = {
		"White -> Black",
		"Black -> White",
		"Black -> Green",
		"faded 180 deg",
		"240 deg",
		"faded 240 deg",
		"300 deg",
		"faded 300 deg",
	};
	public static final int mDefaultMarkAxes = 0;
	public static int mMarkAxes = mDefaultMarkAxes;
	/**
	 * Hz between axis marks. writePrefsFromUI stores (position+1)*1000 and initUI selects
	 * spacing/1000-1, so 3000 maps to position 2.
	 */
	public static final int mDefaultFrequencyMarkSpacing = 1000;
	public static int mFrequencyMarkSpacing = mDefaultFrequencyMarkSpacing;
	private static final String[] mFrequencyMarkSpacingChoices = {
		"1000 Hz / 1X octaves",
		"2000 Hz / 2X octaves",
		"3000 Hz / 3X octaves",
		"4000 Hz / 4X octaves",
		"5000 Hz / 5X octaves"
	};
	public static final int mDefaultUseUpsideDownUIWhenOrientedUpsideDown = 0;
	public static int mUseUpsideDownUIWhenOrientatedUpsideDown = mDefaultUseUpsideDownUIWhenOrientedUpsideDown;
	/**
	 * Set once the v1.0_freebie.txt file exists or has just been written. While it is false,
	 * onCreate offers only a short transform size list.
	 */
	public static boolean mFoundV1freebieFile = false;
	
	//Original Values
	public static int mMovePrefsAndExtrasToFrontOri = mMovePrefsAndExtrasToFront;
	public static int mSourceOri = mSource;
	public static int mSampleRateOri = mSampleRate;
	public static int mSampleBytesOri = mSampleBytes;
	public static int mTransformFramesOri = mTransformFrames;
	public static int mWindowTypeOri = mWindowType;
	public static int mSpectrumTypeOri = mSpectrumType;
	public static int mNumOctaveDivisionsOri = mNumOctaveDivisions;
	public static int mBaseOctaveFrequencyOri = mBaseOctaveFrequency;
	public static int mSpectrogramStartFrequencyOri = mSpectrogramStartFrequency;
	public static int mSpectrogramEndFrequencyOri = mSpectrogramEndFrequency;
	public static int mDoublePrecisionFloatsOri = mDoublePrecisionFloats;
	public static int mSubtractMeanSignalOri = mSubtractMeanSignal;
	public static int mShowStatusBarOri = mShowStatusBar;
	public static int mKeepScreenAwakeOri = mKeepScreenAwake;
	public static int mKeepScreenBrightOri = mKeepScreenBright;
	public static int mShowOccasionalHelpMsgsOri = mShowOccasionalHelpMsgs;
	public static int mUIScalarOri = mUIScalar;
	public static int mMinSpectrogramHeightOri = mMinSpectrogramHeight;
	public static int mMaxRecordingSecsOri = mMaxRecordingSecs;
	public static int mSkippedSpectraMethodOri = mSkippedSpectraMethod;
	public static int mMaxFrameRateOri = mMaxFrameRate;
	public static int mShowMeterOri = mShowMeter;
	public static int mShowBeatsOri = mShowBeats;
	private static int mTargetBeatRateSettingOri = mTargetBeatRateSetting;
	public static int mShowIntegratedSpectraOri = mShowIntegratedSpectra;
	public static int mShowWaveformOri = mShowWaveform;
	public static int mShowSpectrumOri = mShowSpectrum;
	public static int mShowSpectrogramOri = mShowSpectrogram;
	public static int mSpectrogramPaletteOri = mSpectrogramPalette;
	public static int mMarkAxesOri = mMarkAxes;
	public static int mFrequencyMarkSpacingOri = mFrequencyMarkSpacing;
	public static int mUpsideDownUIOri = mUseUpsideDownUIWhenOrientatedUpsideDown;
	
	//Runtime Settings
	public static final int mDefaultWaveformAmpScale = 1;
	public static int mWaveformAmpScale = mDefaultWaveformAmpScale;
	public static final int mDefaultWaveformTimeScale = 1;
	public static int mWaveformTimeScale = mDefaultWaveformTimeScale;
	/**
	 * Divisor used for non-dB spectra. It stays a power of two as long as it starts as one,
	 * because changeGain only shifts it and changeGainQuadratically rebuilds it as 1 shifted left.
	 */
	public static final int mDefaultInvGain = 4;
	public static int mInvGain = mDefaultInvGain;
	/**
	 * Top of the dB range for dB spectra. changeGain steps it by 5 within mMinMaxDB..mMaxMaxDB.
	 */
	public static final int mDefaultMaxDB = 96;
	public static int mMaxDB = mDefaultMaxDB;
	/**
	 * Limits for mMaxDB. After OK, onPause sets 96 and 1 for 16-bit samples, and 48 and 3 for
	 * 8-bit samples.
	 */
	public static int mMaxMaxDB = mMaxDB;
	public static int mMinMaxDB = 1;
	public static final int mDefaultSpectrogramStartBin = 0;
	public static final int mDefaultSpectrogramEndBin = 129;
	public static int mSpectrogramStartBin = 0;
	/**
	 * Bin range the spectrogram draws, recomputed by setSpectrogramBinRange; the starting end is
	 * 256/2+1 = 129.
	 */
	public static int mSpectrogramEndBin = 0+mDefaultTransformFrames/2+1;
	/**
	 * Changed only through setTiltOrientation. mUseUpsideDownUI is true only when the device is
	 * upside down and the option is on.
	 */
	public static boolean mCurrentlyRightSideUp = true;
	public static final boolean mDefaultCurrentlyRightSideUp = true;
	public static final boolean mDefaultUseUpsideDownUI = false;
	public static boolean mUseUpsideDownUI = mDefaultUseUpsideDownUI;
	
	/**
	 * Tag "Pref" for the verbose logging in setScreenHeight and the gain methods.
	 */
	private static Logger mLogger = new Logger("Pref");
	
	/**
	 * Stores the message before showDialog, so onPrepareDialog, which runs inside that call, can
	 * use it for title and message and reset the bar to 0 of 100.
	 */
	public void showDeterminateProgressDialog(String msg) {
		mProgressDialogMsg = msg;
		showDialog(DLOG_DETERMINATE_PROGRESS_ID);
	}
	
	public void setDeterminateProgressDialogTitle(String title) {
		if (mDeterminateProgressDialog != null) {
			((ProgressDialog)mDeterminateProgressDialog).setTitle(title);
		}
	}
	
	/**
	 * The message is kept even when no dialog is showing, so the next showing starts with it.
	 */
	public void setDeterminateProgressDialogMsg(String msg) {
		mProgressDialogMsg = msg;
		if (mDeterminateProgressDialog != null) {
			((ProgressDialog)mDeterminateProgressDialog).setMessage(mProgressDialogMsg);
		}
	}
	
	/**
	 * Only takes effect on a prepared dialog. Call it after showDialog, because onPrepareDialog
	 * resets the maximum to 100.
	 */
	public void setDeterminateProgressDialogMax(int max) {
		if (mDeterminateProgressDialog != null) {
			((ProgressDialog)mDeterminateProgressDialog).setMax(max);
		}
	}
	
	/**
	 * Returns early after a cancel so a scan thread cannot update a dismissed bar. Values above
	 * the maximum are clamped: 100 with a maximum of 96 shows 96.
	 */
	public void setDeterminateProgressDialogProgress(int progress) {
		if (mDeterminateDialogCanceled) {return;}
		if (mDeterminateProgressDialog != null) {
			int max = ((ProgressDialog)mDeterminateProgressDialog).getMax();
			if (progress > max) {
				progress = max;
			}
			((ProgressDialog)mDeterminateProgressDialog).setProgress(progress);
		}
	}
	
	/**
	 * Same cancel guard and clamp as the primary progress.
	 */
	public void setDeterminateProgressDialogSecondaryProgress(int progress) {
		if (mDeterminateDialogCanceled) {return;}
		if (mDeterminateProgressDialog != null) {
			int max = ((ProgressDialog)mDeterminateProgressDialog).getMax();
			if (progress > max) {
				progress = max;
			}
			((ProgressDialog)mDeterminateProgressDialog).setSecondaryProgress(progress);
		}
	}
	
	/**
	 * dismissDialog throws if the dialog was never shown. The exception is logged, and the
	 * reference is cleared either way, so later setter calls do nothing.
	 */
	public void closeDeterminateProgressDialog() {
		try {
			this.dismissDialog(DLOG_DETERMINATE_PROGRESS_ID);
		}
		catch (Exception e) {
			MainActivity.dumpException(e);
		}
		mDeterminateProgressDialog = null;
	}
	
	/**
	 * Builds the screen in a fixed order: first the layout and stored heights, then each widget
	 * with its adapter and listener, then readPrefs and the Ori snapshot, then initUI and a size
	 * check. initUI must come after the adapters exist and after the snapshot, because it selects
	 * positions in those lists.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences_activity);
		
		// After recreation the saved heights win, including the past screen height that lets
		// setScreenHeight detect a changed screen. A fresh start only gets the row and window
		// heights from the intent, and a missing key gives 0.
		if (savedInstanceState != null) {
			//Restore value of members from saved state
        	mUIRowHeight = savedInstanceState.getInt("UIRowHeight");
        	mWindowHeight = savedInstanceState.getInt("WindowHeight");
       		mScreenHeightPast = savedInstanceState.getInt("ScreenHeightPast");
		}
		else {
			//Initialize members from the launching intent for a new instance
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mUIRowHeight = extras.getInt("UIRowHeight");
				mWindowHeight = extras.getInt("WindowHeight");
			}
		}
		
		// Must run before the sampling spinner is built, since it replaces the array that adapter
		// wraps.
		readScannedSamplingOptionsFromFile();
		
		mInvFlingSensitivitySeekBar = (SeekBar)findViewById(R.id.flingSensitivity);
		// Bar positions 0..29 map to sensitivities 1..30; onProgressChanged adds MIN back.
		mInvFlingSensitivitySeekBar.setMax(MAX_INV_FLING_SENSITIVITY-MIN_INV_FLING_SENSITIVITY); //Indexed from 0
		mInvFlingSensitivitySeekBar.setOnSeekBarChangeListener(this);

		Spinner sourceSpinner = (Spinner)findViewById(R.id.source);
		ArrayAdapter<String> sourceAdapter;
			// Higher API levels get longer source lists; initUI clamps the saved position to the
			// list chosen here.
			int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= 7) {
			sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSourceChoicesAPI7);
		}
		else if (sdkVersion >= 4) {
			sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSourceChoicesAPI4);
		}
		else {
			sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSourceChoicesAPI1);
		}
	    sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceSpinner.setAdapter(sourceAdapter);
	    sourceSpinner.setOnItemSelectedListener(this);
		
		Spinner sampleRateBytesSpinner = (Spinner)findViewById(R.id.sampleRateBytes);
	    ArrayAdapter<String> sampleRateBytesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSamplingSizeRateChoices);
	    sampleRateBytesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sampleRateBytesSpinner.setAdapter(sampleRateBytesAdapter);
	    sampleRateBytesSpinner.setOnItemSelectedListener(this);
		
		mScanSampleOptionsButton = (Button)findViewById(R.id.scanSampleOptions);
		mScanSampleOptionsButton.setOnClickListener(this);
		mScanSampleOptionsButton.setText("Scan and Show Sampling Options");
		((TextView)findViewById(R.id.scanSampleOptionsDesc)).setText("The lite version can scan for sampling options to show you what your system supports. However, all but 8kHz, 11kHz, 22kHz, 44kHz, nad 48kHz will be disabled. Please purchase the Pro version to access the other options.");
		
		//Without the v1.0 freebie file, restrict the transform size choices
		if (!mFoundV1freebieFile) {
			// Replaces the static array, so the shorter list stays for the rest of the process.
			// initUI falls back to position 0 for a saved size outside it, so a stored 1024 shows
			// as 256.
			String[] transformFramesChoices = { //Completely replace the mTransformFramesChoices array
				"256",
				"512",
				"4096",
				"16384",
			};
			mTransformFramesChoices = transformFramesChoices;
			((TextView)findViewById(R.id.transformSizeDesc2)).setText("The Pro version offers transform sizes of every power-of-2 from 64 through 65536");
		}
		
		//"Purchase the Pro Version for Variable 1/N Octave Bands..."
		String[] octaveDivisionsList = { //Completely replace the mNumOctaveDivisionsChoices array
			"3",
		};
		// The division list is always cut to the single value 3.
		mNumOctaveDivisionsChoices = octaveDivisionsList;
		((TextView)findViewById(R.id.numOctaveDivisionsDesc2)).setText("The Pro version offers 1 through 12");
		
		Spinner transformSizeSpinner = (Spinner)findViewById(R.id.transformSize);
	    ArrayAdapter<String> transformSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTransformFramesChoices);
	    transformSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    transformSizeSpinner.setAdapter(transformSizeAdapter);
	    transformSizeSpinner.setOnItemSelectedListener(this);
		
		Spinner windowTypeSpinner = (Spinner)findViewById(R.id.windowType);
	    ArrayAdapter<String> windowTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mWindowTypeChoices);
	    windowTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    windowTypeSpinner.setAdapter(windowTypeAdapter);
	    windowTypeSpinner.setOnItemSelectedListener(this);
		
		Spinner spectrumTypeSpinner = (Spinner)findViewById(R.id.spectrumType);
	    ArrayAdapter<String> spectrumTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpectrumTypeChoices);
	    spectrumTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spectrumTypeSpinner.setAdapter(spectrumTypeAdapter);
	    spectrumTypeSpinner.setOnItemSelectedListener(this);
		
		Spinner numOctaveDivisionsSpinner = (Spinner)findViewById(R.id.numOctaveDivisions);
	    ArrayAdapter<String> numOctaveDivisionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mNumOctaveDivisionsChoices);
	    numOctaveDivisionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    numOctaveDivisionsSpinner.setAdapter(numOctaveDivisionsAdapter);
	    numOctaveDivisionsSpinner.setOnItemSelectedListener(this);
		
		Spinner baseOctaveFrequencySpinner = (Spinner)findViewById(R.id.baseOctaveFrequency);
	    ArrayAdapter<String> baseOctaveFrequencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mBaseOctaveFrequencyChoices);
	    baseOctaveFrequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    baseOctaveFrequencySpinner.setAdapter(baseOctaveFrequencyAdapter);
	    baseOctaveFrequencySpinner.setOnItemSelectedListener(this);
		
		Spinner freqMinSpinner = (Spinner)findViewById(R.id.freqMin);
	    ArrayAdapter<String> freqMinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFrequencyRangeChoices);
	    freqMinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    freqMinSpinner.setAdapter(freqMinAdapter);
	    freqMinSpinner.setOnItemSelectedListener(this);
		
		Spinner freqMaxSpinner = (Spinner)findViewById(R.id.freqMax);
	    ArrayAdapter<String> freqMaxAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFrequencyRangeChoices);
	    freqMaxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    freqMaxSpinner.setAdapter(freqMaxAdapter);
	    freqMaxSpinner.setOnItemSelectedListener(this);
		
		// If the edit field setup throws, the catch lets the rest of onCreate carry on building
		// widgets.
		try {
			EditText editText = (EditText)findViewById(R.id.targetBeatRate);

			editText.setOnKeyListener(this);
			
			// Keeps mTargetBeatRateSetting and the choice spinner in step with the text in the
			// field, whether typed or set by onItemSelected and initUI.
			TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                	String userVal = s.toString();
                	// A cleared field waits for the new number; the setting and spinner stay.
                	if (userVal.length() == 0) {
                		return;
                	}
                	// Choice labels map back to their automatic codes. Other text must parse as an
                	// integer: zero or negative becomes 21600 (6/s), and text that is not a number
                	// becomes the default automatic code.
                	try {
	                	if (userVal.equals(mTargetBeatRateSettingChoices[0])) {
		                	mTargetBeatRateSetting = -999999;
	                	}
	                	else if (userVal.equals(mTargetBeatRateSettingChoices[1])) {
		                	mTargetBeatRateSetting = -999998;
	                	}
	                	else {
		                	mTargetBeatRateSetting = Integer.parseInt(userVal);
		                	if (mTargetBeatRateSetting <= 0) {
		                		mTargetBeatRateSetting = 21600;
		                	}
	                	}
	    			}
                	catch (Exception e) {
		        		mTargetBeatRateSetting = mDefaultTargetBeatRate;
                	}
                	// Selects the spinner entry matching the setting just parsed.
                	Spinner targetBeatRateChoicesSpinner = (Spinner)findViewById(R.id.targetBeatRateChoices);
                	if (mTargetBeatRateSetting == -999999) {
                		targetBeatRateChoicesSpinner.setSelection(0);
                	}
                	else if (mTargetBeatRateSetting == -999998) {
                		targetBeatRateChoicesSpinner.setSelection(1);
                	}
                	else {
                		// A non-positive setting that is not one of the two automatic codes is
                		// replaced by 21600 before the search.
                		if (mTargetBeatRateSetting <= 0) {
                			mTargetBeatRateSetting = 21600;
                		}
		        		int idx;
		        		// Searches the fixed rates from index 3. For 25200 the label "25200 (7/s)"
		        		// matches; 30000 matches none and falls to "Other".
		        		for (idx=3; idx<mTargetBeatRateSettingChoices.length; ++idx) {
		        			if (mTargetBeatRateSetting == Integer.parseInt(mTargetBeatRateSettingChoices[idx].substring(0, mTargetBeatRateSettingChoices[idx].indexOf(' ')))) {
		        				break;
		        			}
		        		}
		        		if (idx >= mTargetBeatRateSettingChoices.length) {
		        			idx = 2; //"Other"
		        		}
		                targetBeatRateChoicesSpinner.setSelection(idx);
		        	}
                }

                @Override public void afterTextChanged(Editable s) {
                }
            };
            editText.addTextChangedListener(watcher);
			
		}
		catch (Exception e) {
			e.getMessage();
		}
		// Wired after the watcher that selects in it but before initUI picks a position, so
		// initUI's setSelection finds an adapter in place.
		Spinner targetBeatRateChoicesSpinner = (Spinner)findViewById(R.id.targetBeatRateChoices);
	    ArrayAdapter<String> targetBeatRateChoicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTargetBeatRateSettingChoices);
	    targetBeatRateChoicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    targetBeatRateChoicesSpinner.setAdapter(targetBeatRateChoicesAdapter);
	    targetBeatRateChoicesSpinner.setOnItemSelectedListener(this);
		
		CheckBox showStatusBarCheckBox = (CheckBox)findViewById(R.id.showStatusBar);
		showStatusBarCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox keepScreenAwakeCheckBox = (CheckBox)findViewById(R.id.keepScreenAwake);
		keepScreenAwakeCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox keepScreenBrightCheckBox = (CheckBox)findViewById(R.id.keepScreenBright);
		keepScreenBrightCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox showOccasionalHelpMsgsCheckBox = (CheckBox)findViewById(R.id.showOccasionalHelpMsgs);
		showOccasionalHelpMsgsCheckBox.setOnCheckedChangeListener(this);
		
		Spinner uiScalarSpinner = (Spinner)findViewById(R.id.uiScalar);
	    ArrayAdapter<String> uiScalarAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mUIScalarChoices);
	    uiScalarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    uiScalarSpinner.setAdapter(uiScalarAdapter);
	    uiScalarSpinner.setOnItemSelectedListener(this);
		
		Spinner minSpectrogramHeightSpinner = (Spinner)findViewById(R.id.minSpectrogramHeight);
	    ArrayAdapter<String> minSpectrogramHeightAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mMinSpectrogramHeightChoices);
	    minSpectrogramHeightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    minSpectrogramHeightSpinner.setAdapter(minSpectrogramHeightAdapter);
	    minSpectrogramHeightSpinner.setOnItemSelectedListener(this);
		
		Spinner maxRecordingMinsSpinner = (Spinner)findViewById(R.id.maxRecordingMins);
	    ArrayAdapter<String> maxRecordingMinsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mMaxRecordingSecsChoices);
	    maxRecordingMinsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    maxRecordingMinsSpinner.setAdapter(maxRecordingMinsAdapter);
	    maxRecordingMinsSpinner.setOnItemSelectedListener(this);
		
		Spinner skippedSpectraMethodSpinner = (Spinner)findViewById(R.id.skippedSpectraMethod);
	    ArrayAdapter<String> skippedSpectraMethodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSkippedSpectraMethodChoices);
	    skippedSpectraMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    skippedSpectraMethodSpinner.setAdapter(skippedSpectraMethodAdapter);
	    skippedSpectraMethodSpinner.setOnItemSelectedListener(this);
		
		Spinner maxFrameRateSpinner = (Spinner)findViewById(R.id.maxFrameRate);
	    ArrayAdapter<String> maxFrameRateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mMaxFrameRateChoices);
	    maxFrameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    maxFrameRateSpinner.setAdapter(maxFrameRateAdapter);
	    maxFrameRateSpinner.setOnItemSelectedListener(this);
		
		CheckBox showBeatsCheckBox = (CheckBox)findViewById(R.id.showBeats);
		showBeatsCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox showIntegratedSpectraCheckBox = (CheckBox)findViewById(R.id.showIntegratedSpectra);
		showIntegratedSpectraCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox showWaveformCheckBox = (CheckBox)findViewById(R.id.showWaveform);
		showWaveformCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox showSpectrumCheckBox = (CheckBox)findViewById(R.id.showSpectrum);
		showSpectrumCheckBox.setOnCheckedChangeListener(this);
		
		CheckBox showSpectrogramCheckBox = (CheckBox)findViewById(R.id.showSpectrogram);
		showSpectrogramCheckBox.setOnCheckedChangeListener(this);

		Spinner spectrogramPaletteSpinner = (Spinner)findViewById(R.id.spectrogramPalette);
	    ArrayAdapter<String> spectrogramPaletteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPaletteChoices);
	    spectrogramPaletteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spectrogramPaletteSpinner.setAdapter(spectrogramPaletteAdapter);
		
		CheckBox markAxesCheckBox = (CheckBox)findViewById(R.id.markAxes);
		markAxesCheckBox.setOnCheckedChangeListener(this);
		
		Spinner frequencyMarkSpacingSpinner = (Spinner)findViewById(R.id.frequencyMarkSpacing);
	    ArrayAdapter<String> frequencyMarkSpacingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFrequencyMarkSpacingChoices);
	    frequencyMarkSpacingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    frequencyMarkSpacingSpinner.setAdapter(frequencyMarkSpacingAdapter);
	    frequencyMarkSpacingSpinner.setOnItemSelectedListener(this);
		
		mCancelButton = (Button)findViewById(R.id.Cancel);
	    mCancelButton.setOnClickListener(this);
		
		mOKButton = (Button)findViewById(R.id.OK);
	    mOKButton.setOnClickListener(this);
		
		// openFileInput throws when the file is missing. The catch then skips readPrefs and the
		// snapshot, so the Ori fields keep the values they already had.
		try {
			readPrefs(getBaseContext(), openFileInput(mPrefsFilename));
			
			//Record the original values so that a later comparison can detect changes to preferences
			mMovePrefsAndExtrasToFrontOri = mMovePrefsAndExtrasToFront;
			mSourceOri = mSource;
			mSampleRateOri = mSampleRate;
			mSampleBytesOri = mSampleBytes;
			mTransformFramesOri = mTransformFrames;
			mWindowTypeOri = mWindowType;
			mSpectrumTypeOri = mSpectrumType;
			mNumOctaveDivisionsOri = mNumOctaveDivisions;
			mBaseOctaveFrequencyOri = mBaseOctaveFrequency;
			mSpectrogramStartFrequencyOri = mSpectrogramStartFrequency;
			mSpectrogramEndFrequencyOri = mSpectrogramEndFrequency;
			mDoublePrecisionFloatsOri = mDoublePrecisionFloats;
			mSubtractMeanSignalOri = mSubtractMeanSignal;
			mShowStatusBarOri = mShowStatusBar;
			mKeepScreenAwakeOri = mKeepScreenAwake;
			mKeepScreenBrightOri = mKeepScreenBright;
			mShowOccasionalHelpMsgsOri = mShowOccasionalHelpMsgs;
			mUIScalarOri = mUIScalar;
			mMinSpectrogramHeightOri = mMinSpectrogramHeight;
			mMaxRecordingSecsOri = mMaxRecordingSecs;
			mSkippedSpectraMethodOri = mSkippedSpectraMethod;
			mMaxFrameRateOri = mMaxFrameRate;
			mShowMeterOri = mShowMeter;
			mShowBeatsOri = mShowBeats;
			mTargetBeatRateSettingOri = mTargetBeatRateSetting;
			mShowIntegratedSpectraOri = mShowIntegratedSpectra;
			mShowWaveformOri = mShowWaveform;
			mShowSpectrumOri = mShowSpectrum;
			mShowSpectrogramOri = mShowSpectrogram;
			mSpectrogramPaletteOri = mSpectrogramPalette;
			mMarkAxesOri = mMarkAxes;
			mFrequencyMarkSpacingOri = mFrequencyMarkSpacing;
			mUpsideDownUIOri = mUseUpsideDownUIWhenOrientatedUpsideDown;
		}
		catch (Exception e) {
			e.getMessage();
		}
		
		// Runs after readPrefs so the widgets show the loaded values.
		initUI();
		
		// Runs once the widgets hold the loaded transform size and spectrum type.
		determineIfSpectrogramIsTooBig();
    }

    /**
     * Recomputes the free view height each time the screen comes back, which picks up screen
     * height changes such as rotations.
     */
    @Override protected void onResume() {
    	super.onResume();
    	
        setScreenHeight();
    }

    @Override protected void onPause() {
        super.onPause();
        
        // Unless OK cleared the flag, the statics changed live by the listeners go back to their
        // snapshots.
        if (mRestoreOriginalValuesOnExit) {
			mMovePrefsAndExtrasToFront = mMovePrefsAndExtrasToFrontOri;
        	mSource = mSourceOri;
        	mSampleRate = mSampleRateOri;
        	mSampleBytes = mSampleBytesOri;
        	mTransformFrames = mTransformFramesOri;
            mWindowType = mWindowTypeOri;
        	mSpectrumType = mSpectrumTypeOri;
        	mNumOctaveDivisions = mNumOctaveDivisionsOri;
        	mBaseOctaveFrequency = mBaseOctaveFrequencyOri;
            mSpectrogramStartFrequency = mSpectrogramStartFrequencyOri;
            mSpectrogramEndFrequency = mSpectrogramEndFrequencyOri;
        	mDoublePrecisionFloats = mDoublePrecisionFloatsOri;
        	mSubtractMeanSignal = mSubtractMeanSignalOri;
        	mShowStatusBar = mShowStatusBarOri;
        	mKeepScreenAwake = mKeepScreenAwakeOri;
			mKeepScreenBright = mKeepScreenBrightOri;
			mShowOccasionalHelpMsgs = mShowOccasionalHelpMsgsOri;
			mUIScalar = mUIScalarOri;
			mMinSpectrogramHeight = mMinSpectrogramHeightOri;
			mSkippedSpectraMethod = mSkippedSpectraMethodOri;
			mMaxFrameRate = mMaxFrameRateOri;
        	mShowMeter = mShowMeterOri;
        	mShowBeats = mShowBeatsOri;
        	mTargetBeatRateSetting = mTargetBeatRateSettingOri;
        	mShowIntegratedSpectra = mShowIntegratedSpectraOri;
        	mShowWaveform = mShowWaveformOri;
        	mShowSpectrum = mShowSpectrumOri;
        	mShowSpectrogram = mShowSpectrogramOri;
        	mSpectrogramPalette = mSpectrogramPaletteOri;
        	mMarkAxes = mMarkAxesOri;
        	mFrequencyMarkSpacing = mFrequencyMarkSpacingOri;
        	mUseUpsideDownUIWhenOrientatedUpsideDown = mUpsideDownUIOri;
        }
        else {
        	// After OK, the new transform size, sample rate and frequency range define the
        	// spectrogram bins.
        	setSpectrogramBinRange();

        	// 8-bit samples cap mMaxDB at half the 16-bit ceiling, 48 instead of 96, and raise its
        	// floor from 1 to 3.
        	mMaxMaxDB = mSampleBytes==2?mDefaultMaxDB:mDefaultMaxDB/2;
                mMinMaxDB = mSampleBytes==2?1:3;
        }
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Saves the three heights so a recreated instance, for example after rotation, can keep
     * mWindowHeight in step with the new screen height.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putInt("UIRowHeight", mUIRowHeight);
    	savedInstanceState.putInt("WindowHeight", mWindowHeight);
    	savedInstanceState.putInt("ScreenHeightPast", mScreenHeightPast);

		super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the same keys onCreate already restored; both must use the names written in
     * onSaveInstanceState.
     */
    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
    	mUIRowHeight = savedInstanceState.getInt("UIRowHeight");
    	mWindowHeight = savedInstanceState.getInt("WindowHeight");
   		mScreenHeightPast = savedInstanceState.getInt("ScreenHeightPast");
    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Progress 0 gives sensitivity 1 and progress 29 gives 30.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == mInvFlingSensitivitySeekBar) {
			mInvFlingSensitivity = progress+MIN_INV_FLING_SENSITIVITY;
		}
	}
	
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Clicks arriving while initUI runs are ignored.
	 */
	@Override public void onClick(View v) {
		if (initingUI) {return;}
        if (v == mScanSampleOptionsButton) {
                // Shows a warning first; the scan starts only from the warning's OK button.
                AlertDialog warning = new AlertDialog.Builder(mSelf)
                                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton ) {setResult(RESULT_OK);
										scanForSupportedSampleRates();
									}
								}).setTitle("Warning").setMessage("On some phones (but not all) this procedure might freeze after the progress dialog fills up. If this happens on your phone, FIRST try the back button.  If that fails however, then: press [Home], then [Menu], then go to 'Settings->Applications->Manage_Applications', then select 'WildSpectra Mobile', and finally press [Force-Stop].\n").create();
				if (warning != null) {warning.show();}
        }
        else if (v == mCancelButton) {
        	// Leaves the restore flag set, so onPause rolls back each live change.
        	mRestoreOriginalValuesOnExit = true;
        	setResult(RESULT_CANCELED);
        	finish();
        }
        else if (v == mOKButton) {
        	// The spectrum type is read from its spinner before the gain conversion, which
        	// compares it with the loaded type.
        	Spinner spinner = (Spinner)findViewById(R.id.spectrumType);
        	
        	mSpectrumType = spinner.getSelectedItemPosition();
        	
        	//Attempt to maintain the same perceptual level when switching between amplitude and power
        	if (((mSpectrumTypeOri==Recording.SPECTRUM_TYPE_AMPLITUDE)||(mSpectrumTypeOri==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE)) && ((mSpectrumType==Recording.SPECTRUM_TYPE_POWER)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER))) { //Amplitude->Power
        		// Amplitude to power: changeGainQuadratically(false) moves the inverse gain up 7
        		// bit positions, so 4 becomes 512.
        		changeGainQuadratically(false);
        	}
        	else if (((mSpectrumTypeOri==Recording.SPECTRUM_TYPE_POWER)||(mSpectrumTypeOri==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER)) && ((mSpectrumType==Recording.SPECTRUM_TYPE_AMPLITUDE)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE))) { //Power->Amplitude
        		// Power to amplitude: the reverse move, so 512 goes back to 4. dB types on either
        		// side leave the gain alone.
        		changeGainQuadratically(true);
        	}
        	
        	// Copies the widgets into the statics and writes the file, so the comparison below
        	// sees the chosen values.
        	writePrefsFromUI();
        	
        	if (mMovePrefsAndExtrasToFront != mMovePrefsAndExtrasToFrontOri) {
        		mResetMainMenu = true;
        	}
        	
        	Intent intent = new Intent();
        	String result = "result";
        	// Any difference from the loaded values asks the caller to refresh.
        	if (
        	   mMovePrefsAndExtrasToFront != mMovePrefsAndExtrasToFrontOri ||
        	   mSource != mSourceOri ||
        	   mSampleRate != mSampleRateOri ||
        	   mSampleBytes != mSampleBytesOri ||
        	   mTransformFrames != mTransformFramesOri ||
        	   mWindowType != mWindowTypeOri ||
        	   mSpectrumType != mSpectrumTypeOri ||
        	   mNumOctaveDivisions != mNumOctaveDivisionsOri ||
        	   mBaseOctaveFrequency != mBaseOctaveFrequencyOri ||
        	   mSpectrogramStartFrequency != mSpectrogramStartFrequencyOri ||
        	   mSpectrogramEndFrequency != mSpectrogramEndFrequencyOri ||
        	   mShowStatusBar != mShowStatusBarOri ||
        	   mKeepScreenAwake != mKeepScreenAwakeOri ||
        	   mKeepScreenBright != mKeepScreenBrightOri ||
        	   mShowOccasionalHelpMsgs != mShowOccasionalHelpMsgsOri ||
        	   mUIScalar != mUIScalarOri ||
        	   mMinSpectrogramHeight != mMinSpectrogramHeightOri ||
        	   mMaxRecordingSecs != mMaxRecordingSecsOri ||
        	   mSkippedSpectraMethod != mSkippedSpectraMethodOri ||
        	   mMaxFrameRate != mMaxFrameRateOri ||
        	   mShowMeter != mShowMeterOri ||
        	   mShowBeats != mShowBeatsOri ||
        	  (mTargetBeatRateSetting != mTargetBeatRateSettingOri) ||
        	   mDoublePrecisionFloats != mDoublePrecisionFloatsOri ||
        	   mSubtractMeanSignal != mSubtractMeanSignalOri ||
        	   mShowIntegratedSpectra != mShowIntegratedSpectraOri ||
        	   mShowWaveform != mShowWaveformOri ||
        	   mShowSpectrum != mShowSpectrumOri ||
        	   mShowSpectrogram != mShowSpectrogramOri ||
        	   mSpectrogramPalette != mSpectrogramPaletteOri ||
        	   mMarkAxes != mMarkAxesOri ||
        	   mFrequencyMarkSpacing != mFrequencyMarkSpacingOri ||
        	   mUseUpsideDownUIWhenOrientatedUpsideDown != mUpsideDownUIOri
        	) {
        		result += "_refreshNeeded";
        	}
        	// A change to the upside-down option adds a second marker, so both can appear:
        	// "result_refreshNeeded_possibleRotationNeeded".
        	if (mUseUpsideDownUIWhenOrientatedUpsideDown != mUpsideDownUIOri) {
        		result += "_possibleRotationNeeded";
        	}
        	intent.putExtra("PrefsChangedStatus", result);
       		// Cleared before finish, so the onPause that follows keeps the new values and
       		// recomputes the bin range and dB limits.
       		mRestoreOriginalValuesOnExit = false;
        	setResult(RESULT_OK, intent);
        	finish();
		}
	}
	
	/**
	 * The back key is consumed and only shows a notice, so the screen is left through OK or Cancel
	 * and the result is one of those two.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
                showDialog(DLOG_BACK_BUTTON_NOTICE_ID);
	    	handled = true;
	    }
	    else {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}
	
	/**
	 * Returns false in both branches, so key events reach the edit field as usual.
	 */
	@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (initingUI) {return false;}
		return false;
	}
	
	/**
	 * Finds which spinner fired by comparing it with findViewById. Selections made while initUI
	 * runs are ignored.
	 */
	@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (initingUI) {return;}
		// A sampling change rechecks hardware support, which also updates mSampleRate and
		// mSampleBytes.
		if (parent == findViewById(R.id.sampleRateBytes)) {
			determineHardwareSupport();
		}
		else if (parent == findViewById(R.id.transformSize)) {
			determineIfSpectrogramIsTooBig();
			determineIfMinSpectrogramHeightExceedsNumBins();
		}
		else if (parent == findViewById(R.id.spectrumType)) {
			//Changed spectrumType; maybe enable numOctaveDivision
        	Spinner spectrumTypeSpinner = (Spinner)parent;
        	mSpectrumType = spectrumTypeSpinner.getSelectedItemPosition();
        	// Re-enables the octave settings for octave band types and reruns the checks.
        	updateDependencies();
		}
		else if (parent == findViewById(R.id.freqMin)) {
        	// Keeps the start below the end. If the start reaches the end, the end moves one step
        	// above it: a start of 8 kHz with an end of 5 kHz makes the end 9 kHz.
        	Spinner spinnerMin = (Spinner)parent;
        	int posMin = spinnerMin.getSelectedItemPosition();
			Spinner spinnerMax = (Spinner)findViewById(R.id.freqMax);
			int posMax = spinnerMax.getSelectedItemPosition();
			if (posMin >= posMax) {
				// The start cannot be the last entry, 24 kHz, since no end would remain above it;
				// it drops to 23 kHz and the end becomes 24 kHz.
				if (posMin >= mFrequencyRangeChoices.length-1) { //(length-1) index corresponds to the last index if there are 'length' elements
					posMin = mFrequencyRangeChoices.length-1-1;
					spinnerMin.setSelection(posMin);
				}
				posMax = posMin+1;
				spinnerMax.setSelection(posMax);
				spinnerMin.requestLayout();
				spinnerMax.requestLayout();
			}
		}
		else if (parent == findViewById(R.id.freqMax)) {
			// Mirror rule for the end: an end at or below the start pulls the start to one step
			// below it.
			Spinner spinnerMin = (Spinner)findViewById(R.id.freqMin);
			int posMin = spinnerMin.getSelectedItemPosition();
        	Spinner spinnerMax = (Spinner)parent;
        	int posMax = spinnerMax.getSelectedItemPosition();
			if (posMax <= posMin) {
				// An end of 0 kHz is raised to 1 kHz so the start can sit at 0 kHz.
				if (posMax <= 0) {
					posMax = 1;
					spinnerMax.setSelection(posMax);
				}
				posMin = posMax-1;
				spinnerMin.setSelection(posMin);
				spinnerMin.requestLayout();
				spinnerMax.requestLayout();
			}
		}
		else if (parent == findViewById(R.id.minSpectrogramHeight)) {
			determineIfMinSpectrogramHeightExceedsNumBins();
		}
		else if (parent == findViewById(R.id.targetBeatRateChoices)) {
            // Reads the chosen label and writes matching text into the edit field, which also runs
            // the field's TextWatcher.
            Spinner targetBeatRateChoicesSpinner = (Spinner)parent;
            TextView selectedTextView = (TextView)targetBeatRateChoicesSpinner.getSelectedView();
            String userVal = selectedTextView.getText().toString();
            EditText editText = (EditText)findViewById(R.id.targetBeatRate);
            if (userVal.equals(mTargetBeatRateSettingChoices[0])) {
            	mTargetBeatRateSetting = -999999;
                editText.setText(userVal);
            }
            else if (userVal.equals(mTargetBeatRateSettingChoices[1])) {
            	mTargetBeatRateSetting = -999998;
                editText.setText(userVal);
            }
            else if (userVal.equals(mTargetBeatRateSettingChoices[2])) {
            	// "Other" keeps a positive setting already in place and otherwise starts from
            	// 21600 (6/s).
            	if (mTargetBeatRateSetting <= 0) {
            		mTargetBeatRateSetting = 21600;
            	}
                editText.setText(Integer.toString(mTargetBeatRateSetting));
            }
            else {
            	// Fixed entries carry the rate before the first space, so "18000 (5/s)" gives
            	// 18000.
            	mTargetBeatRateSetting = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')));
                editText.setText(Integer.toString(mTargetBeatRateSetting));
            }
		}
	}
	
	@Override public void onNothingSelected(AdapterView<?> parent) {
		if (initingUI) {return;}
	}
	
	/**
	 * The setChecked calls made here come back through this method, since initingUI is false at
	 * this point.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (initingUI) {return;}
		if (buttonView == findViewById(R.id.showStatusBar)) {
			mShowStatusBar = isChecked?1:0;
			updateDependencies();
			// The warning appears only the first time the box is cleared in this activity
			// instance.
			if (mShowStatusBar == 0) {
				if (!mShowedStatusBarWarningOnce) {
					showDialog(DLOG_STATUS_BAR_WARNING_ID);
					mShowedStatusBarWarningOnce = true;
				}
			}
		}
		else if (buttonView == findViewById(R.id.keepScreenAwake)) {
			mKeepScreenAwake = isChecked?1:0;
			updateDependencies();
		}
		else if (buttonView == findViewById(R.id.showBeats)) {
			mShowBeats = isChecked?1:0;
			updateDependencies();
			// Beat display needs the spectrogram, so the spectrogram box is checked and the beat
			// advice dialog is shown.
			if (mShowBeats != 0) {
				CheckBox cb = (CheckBox)findViewById(R.id.showSpectrogram);
				cb.setChecked(true);
				showDialog(DLOG_BEAT_RATE_NOTICE_ID);
			}
		}
		else if (buttonView == findViewById(R.id.showIntegratedSpectra)) {
			mShowIntegratedSpectra = isChecked?1:0;
			updateDependencies();
			// Integrated spectra also need the spectrogram, so it is turned on too.
			if (mShowIntegratedSpectra != 0) {
				CheckBox cb = (CheckBox)findViewById(R.id.showSpectrogram);
				cb.setChecked(true);
			}
		}
		else if (buttonView == findViewById(R.id.showWaveform)) {
			mShowWaveform = isChecked?1:0;
			updateDependencies();
		}
		else if (buttonView == findViewById(R.id.showSpectrum)) {
			mShowSpectrum = isChecked?1:0;
			updateDependencies();
		}
		else if (buttonView == findViewById(R.id.showSpectrogram)) {
			mShowSpectrogram = isChecked?1:0;
			// Turning the spectrogram off also clears the beat and integrated spectra boxes, which
			// depend on it.
			if (mShowSpectrogram == 0) {
				CheckBox cb = (CheckBox)findViewById(R.id.showBeats);
				cb.setChecked(false);
				cb = (CheckBox)findViewById(R.id.showIntegratedSpectra);
				cb.setChecked(false);
			}
			updateDependencies();
		}
		else if (buttonView == findViewById(R.id.markAxes)) {
			mMarkAxes = isChecked?1:0;
			updateDependencies();
		}
	}
	
    /**
     * Works out the free view height from the screen height, the window height and one UI row.
     * Example: screen 800, window 775 and row 60 give a status bar of 25 and a free height of 715.
     * A later screen height of 480 shifts the window by -320 to 455, so the status bar stays 25.
     */
    private void setScreenHeight() {
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	mScreenHeightCurrent = dm.heightPixels;
    	// The first pass has no earlier height to compare against.
    	if (mScreenHeightPast == 0) {
    		//Do nothing, first time through
    	}
    	else if (mScreenHeightPast != mScreenHeightCurrent) {
    		int screenHeightDiff = mScreenHeightCurrent - mScreenHeightPast;
    		mWindowHeight += screenHeightDiff; //Only move the main menu boundary up and down when something happens to the screen
    	}
		mScreenHeightPast = mScreenHeightCurrent;
		
		// When the two heights are equal, the previous or default status bar height stays.
		if (mWindowHeight != mScreenHeightCurrent) {
			mStatusBarHeight = mScreenHeightCurrent - mWindowHeight; //It's not in the window, so assume it's in the status bar
		}
		
		// This is the height the transform size check in determineIfSpectrogramIsTooBig uses.
		mMinViewHeight = mScreenHeightCurrent - mStatusBarHeight - mUIRowHeight;
		         mLogger.v(1, "Heights", mScreenHeightCurrent+"  "+mWindowHeight+"  "+mStatusBarHeight+"  "+mUIRowHeight+"  "+mMinViewHeight);
	             Logger.indent(-1);
    }
	
    /**
     * Reruns both hardware and size checks, then enables each control only when the setting it
     * refines is on. Call it after any change to these statics.
     */
    private void updateDependencies() {
		determineHardwareSupport();
		determineIfSpectrogramIsTooBig();
		
		// Octave settings only apply to the three octave band types.
		findViewById(R.id.numOctaveDivisions).setEnabled((mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB));
		findViewById(R.id.baseOctaveFrequency).setEnabled((mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER)||(mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB));
		// Screen brightness applies only while the screen is kept awake.
		findViewById(R.id.keepScreenBright).setEnabled(mKeepScreenAwake != 0);
		findViewById(R.id.keepScreenBrightDesc).setEnabled(mKeepScreenAwake != 0);
		findViewById(R.id.spectrogramPalette).setEnabled(mShowSpectrogram != 0);
		findViewById(R.id.spectrogramPaletteDesc).setEnabled(mShowSpectrogram != 0);
		findViewById(R.id.frequencyMarkSpacing).setEnabled(mMarkAxes != 0);
		findViewById(R.id.frequencyMarkSpacingDesc).setEnabled(mMarkAxes != 0);
		// Both beat rate controls follow the beat display box.
		findViewById(R.id.targetBeatRate).setEnabled(mShowBeats != 0);
		findViewById(R.id.targetBeatRateChoices).setEnabled(mShowBeats != 0);
    }
	
    /**
     * Each dialog is built once per id. The activity keeps it, so later showDialog calls reuse it
     * and only onPrepareDialog runs again.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dlog = null;
        switch (id) {
        // Cancellable so a scan can be stopped; the cancel listener sets
        // mDeterminateDialogCanceled.
        case DLOG_DETERMINATE_PROGRESS_ID:
            dlog = new ProgressDialog(this);
            ((ProgressDialog)dlog).setIndeterminate(false);
            dlog.setCancelable(true);
            ((ProgressDialog)dlog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlog.setOnCancelListener(this);
            dlog.setTitle("Progress");
        	break;
        case DLOG_BACK_BUTTON_NOTICE_ID:
			// Not cancellable, so the notice is closed only with its OK button.
			dlog = new AlertDialog.Builder(this).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Ambiguous response").setMessage("Please exit the preferences by using the buttons at the bottom (not the 'back' button) so WildSpectra Mobile can be certain of your intent.").create();
    		break;
        case DLOG_ORI_FLIP_WARNING_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Warning").setMessage("If you flip the orientation while the preferences are open, any transform size warnings will become unreliable.\n").create();
       		break;
        case DLOG_STATUS_BAR_WARNING_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Warning").setMessage("Hiding the status bar suffers from a minor bug. If you find that the layout is offset from the screen by a small amount, you can fix this by quickly tapping the menu button twice (to show and then hide the menu). This pushes the layout to its proper position.\n").create();
       		break;
        case DLOG_SPECTROGRAM_HEIGHT_WARNING_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Warning").setMessage("Currently, the minimum spectrogram height is greater than half the transform size. This will result in vertical stretching of the spectrogram without additional frequency information.\n").create();
       		break;
        case DLOG_SAMPLE_RATE_SCAN_NEEDED_1_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Requested Action").setMessage("It does not appear that you have scanned your hardware for supported audio sampling rates yet. You only need to do so once (the result will be saved for future use), but it may take a minute or two to complete. Please consider doing so. There is a button in the prefs to do this.\n").create();
       		break;
        case DLOG_SAMPLE_RATE_SCAN_NEEDED_2_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Requested Action").setMessage("A file error occurred while attempting to read your hardware's supported sampling settings. Please consider rescanning from the associated button in the prefs. Doing so will take a minute or two to complete. Please be patient.\n").create();
       		break;
        case DLOG_SAMPLE_RATE_SCAN_RESULTS_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Sample Size/Rate Scan Results").setMessage(mSampleSizeRateScanResultsMsg).create();
       		break;
        case DLOG_BEAT_RATE_NOTICE_ID:
			dlog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton ) {
					setResult(RESULT_OK);
				}
			}).setTitle("Good Beat Counting").setMessage("To get good beat-counting, you should use a small transform size (64 (Pro only), 128 (Pro only), or 256), the highest possible sampling rate (48000 kHz) and frame rate (30 fps), and probably the 'Spectrum, dB' spectrum type (if you are using a tablet and can't get good beat-detection, try 'Spectrum, Power' (tablet microphones pick up a lot of background noise), but start with 'Spectrum, dB'). You should also disable the 'level meter', 'waveform', and 'spectrum' to speed up the display and maximize the screen usage. Finally, you should enable the 'integrated spectra' to clearly visualize the beats and adjust the beat-detection thresholds. Plese see the tutorial for additional information.\n").create();
       		break;
        default:
        	break;
        }
        return dlog;
    }

    /**
     * Runs on each showDialog, before the dialog appears.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
	    case DLOG_DETERMINATE_PROGRESS_ID:
			// Resets the bar to 0 of 100 on each showing and clears the cancel flag. Callers that
			// need another maximum set it after showDialog returns, as the scan does with 96.
			mDeterminateProgressDialog = dialog;
		    ((ProgressDialog)dialog).setIndeterminate(false);
			((ProgressDialog)dialog).setMax(100); //In percentage units for now
			((ProgressDialog)dialog).setProgress(0);
			((ProgressDialog)dialog).setSecondaryProgress(0);
			((ProgressDialog)dialog).setTitle(mProgressDialogMsg);
			((ProgressDialog)dialog).setMessage(mProgressDialogMsg);
			mDeterminateDialogCanceled = false;
			mDialogMode = id;
	    	break;
	    case DLOG_BACK_BUTTON_NOTICE_ID:
    		dialog.show();
	    	break;
	    case DLOG_ORI_FLIP_WARNING_ID:
    		dialog.show();
	    	break;
    	default:
    		break;
    	}
    }

	/**
	 * Marks the progress dialog as cancelled when it was the last dialog prepared with a mode.
	 */
	@Override public void onCancel(DialogInterface dialog) {
		try {
			switch (mDialogMode) {
			case DLOG_DETERMINATE_PROGRESS_ID:
				mDeterminateDialogCanceled = true;
		    	break;
			default:
				break;
			}
		}
		catch (Exception e) {
			Write.writeErrLog("Exception while canceling dialog id " + mDialogMode, e);
		}
	}
	
	/**
	 * Splits a label such as "16 bit, 44100 Hz" on spaces into "16", "bit,", "44100" and "Hz", and
	 * returns {16/8, 44100} = {2, 44100}. Labels without numbers in the first and third words
	 * throw NumberFormatException.
	 */
	private int[] parseSampleBytesRate(String samplingChoice) {
			int[] sampleBytesRate = new int[2];
			String[] words = samplingChoice.split(" ");
		sampleBytesRate[0] = Integer.parseInt(words[0])/8;
		sampleBytesRate[1] = Integer.parseInt(words[2]);
		return sampleBytesRate;
	}
	
	/**
	 * Finds the sampling entry matching the current bytes and rate. If none matches, it resets to
	 * 2 bytes at 8000 Hz, and if that is missing too it adopts the first entry. A stored 16-bit
	 * 12000 Hz, absent from the reduced list, becomes "16 bit, 8000 Hz" at position 5. Returns -1
	 * only for an empty list.
	 */
	private int findSamplingSizeRateChoiceIndex() {
		if (mSamplingSizeRateChoices.length == 0) {return -1;}
		int idx;
		for (idx=0; idx<mSamplingSizeRateChoices.length; ++idx) {
			int[] choice = parseSampleBytesRate(mSamplingSizeRateChoices[idx]);
			if ((choice[0]==mSampleBytes) && (choice[1]==mSampleRate)) {break;}
		}
		if (idx==mSamplingSizeRateChoices.length) {
			mSampleBytes = mDefaultSampleBytes;
			mSampleRate = mDefaultSampleRate;
			for (idx=0; idx<mSamplingSizeRateChoices.length; ++idx) {
				int[] choice = parseSampleBytesRate(mSamplingSizeRateChoices[idx]);
				if ((choice[0]==mSampleBytes) && (choice[1]==mSampleRate)) {break;}
			}
			if (idx == mSamplingSizeRateChoices.length) {
				idx = 0;
				int[] choice = parseSampleBytesRate(mSamplingSizeRateChoices[idx]);
				mSampleBytes = choice[0];
				mSampleRate = choice[1];
			}
		}
		return idx;
	}
	
	/**
	 * Pushes the statics into the widgets with listeners muted, then runs the checks once on the
	 * final state. An exception stops the remaining widgets from being set, but the flag is still
	 * cleared afterwards.
	 */
	private void initUI() {
		initingUI = true;
		try {
			SeekBar seekBar = (SeekBar)findViewById(R.id.flingSensitivity);
			seekBar.setProgress(mInvFlingSensitivity-MIN_INV_FLING_SENSITIVITY);

			CheckBox movePrefsAndExtrasToFrontCheckBox = (CheckBox)findViewById(R.id.movePrefsAndExtrasToFront);
			movePrefsAndExtrasToFrontCheckBox.setChecked(mMovePrefsAndExtrasToFront != 0);
			
			//Source
			int idx = mSource;
			
			// Clamps a saved source position to the last entry of the list shown on this API
			// level; position 5 on API 4 shows entry 4, the last of five.
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= 7) {
				if (idx >= mSourceChoicesAPI7.length) {
					idx = mSourceChoicesAPI7.length - 1;
				}
			}
			else if (sdkVersion >= 4) {
				if (idx >= mSourceChoicesAPI4.length) {
					idx = mSourceChoicesAPI4.length - 1;
				}
			}
			else {
				if (idx >= mSourceChoicesAPI1.length) {
					idx = mSourceChoicesAPI1.length - 1;
				}
			}

			Spinner sourceSpinner = (Spinner)findViewById(R.id.source);
			sourceSpinner.setSelection(idx);
			
			//Samplings Rate & Bytes
			idx = findSamplingSizeRateChoiceIndex();
			// The search also corrects mSampleBytes and mSampleRate when the stored pair is not
			// offered.
			if (idx != -1) {
				Spinner sampleRateBytesSpinner = (Spinner)findViewById(R.id.sampleRateBytes);
				sampleRateBytesSpinner.setSelection(idx);
			}
			
			//Transform Frames
			for (idx=0; idx<mTransformFramesChoices.length; ++idx) {
				if (mTransformFrames == Integer.parseInt(mTransformFramesChoices[idx])) {break;}
			}
			// A saved size missing from the current list shows as the first entry.
			if (idx >= mTransformFramesChoices.length) {
				idx = 0;
			}
			Spinner transformSizeSpinner = (Spinner)findViewById(R.id.transformSize);
			transformSizeSpinner.setSelection(idx);
			
			idx = mWindowType;
			Spinner windowTypeSpinner = (Spinner)findViewById(R.id.windowType);
			windowTypeSpinner.setSelection(idx);
			
			idx = mSpectrumType;
			Spinner spectrumTypeSpinner = (Spinner)findViewById(R.id.spectrumType);
			spectrumTypeSpinner.setSelection(idx);
			
			// Position is the division count less 3.
			idx = mNumOctaveDivisions-3;
			Spinner numOctaveDivisionsSpinner = (Spinner)findViewById(R.id.numOctaveDivisions);
			numOctaveDivisionsSpinner.setSelection(idx);
			
			// 440 selects the first entry; any other base shows as 1000 Hz.
			idx = mBaseOctaveFrequency==440?0:1;
			Spinner baseOctaveFrequencySpinner = (Spinner)findViewById(R.id.baseOctaveFrequency);
			baseOctaveFrequencySpinner.setSelection(idx);
			
			// kHz index: 3000 Hz selects "3 kHz" at position 3.
			idx = mSpectrogramStartFrequency/1000;
			Spinner freqMinSpinner = (Spinner)findViewById(R.id.freqMin);
			freqMinSpinner.setSelection(idx);
			
			idx = mSpectrogramEndFrequency/1000;
			Spinner freqMaxSpinner = (Spinner)findViewById(R.id.freqMax);
			freqMaxSpinner.setSelection(idx);
			
			CheckBox subtractMeanSignalCheckBox = (CheckBox)findViewById(R.id.subtractMeanSignal);
			subtractMeanSignalCheckBox.setChecked(mSubtractMeanSignal != 0);
			
			CheckBox showStatusBarCheckBox = (CheckBox)findViewById(R.id.showStatusBar);
			showStatusBarCheckBox.setChecked(mShowStatusBar != 0);
			
			CheckBox keepScreenAwakeCheckBox = (CheckBox)findViewById(R.id.keepScreenAwake);
			keepScreenAwakeCheckBox.setChecked(mKeepScreenAwake != 0);
			
			CheckBox keepScreenBrightCheckBox = (CheckBox)findViewById(R.id.keepScreenBright);
			keepScreenBrightCheckBox.setChecked(mKeepScreenBright != 0);
			
			CheckBox showOccasionalHelpMsgsCheckBox = (CheckBox)findViewById(R.id.showOccasionalHelpMsgs);
			showOccasionalHelpMsgsCheckBox.setChecked(mShowOccasionalHelpMsgs != 0);
			
			idx = mUIScalar-1;
			Spinner uiScalarSpinner = (Spinner)findViewById(R.id.uiScalar);
			uiScalarSpinner.setSelection(idx);
			
			Spinner minSpectrogramHeightSpinner = (Spinner)findViewById(R.id.minSpectrogramHeight);
			// -1 stands for "None" at position 0.
			if (mMinSpectrogramHeight == -1) {
				minSpectrogramHeightSpinner.setSelection(0);
			}
			else {
				// Entries are 2^k+1 pixels from 17 up, so the position is the number of doublings
				// above 16, plus one: 257 gives log2(256)-log2(16)+1 = 8-4+1 = 5, the "257 px"
				// entry.
				idx = MathUtil.log2(mMinSpectrogramHeight-1)-MathUtil.log2(Integer.parseInt(mMinSpectrogramHeightChoices[1].substring(0, mMinSpectrogramHeightChoices[1].indexOf(' '))) - 1)+1;
				minSpectrogramHeightSpinner.setSelection(idx);
			}
			
			if (mMaxRecordingSecs == 15) {idx = 0;}
			else if (mMaxRecordingSecs == 30) {idx = 1;}
			else {
				// Minutes double with each entry from 1 min at position 2: 240 s is 4 min, and
				// log2(4)+2 = 4.
				idx = MathUtil.log2(mMaxRecordingSecs/60)+2;
			}
			Spinner maxRecordingMinsSpinner = (Spinner)findViewById(R.id.maxRecordingMins);
			maxRecordingMinsSpinner.setSelection(idx);
			
			idx = mSkippedSpectraMethod;
			Spinner skippedSpectraMethodSpinner = (Spinner)findViewById(R.id.skippedSpectraMethod);
			skippedSpectraMethodSpinner.setSelection(idx);
			
			// Matches the number before the space in each label, so 15 selects "15 fps" at
			// position 7. A value not listed falls back to position 0.
			for (idx=0; idx<mMaxFrameRateChoices.length; ++idx) {
				if (Integer.parseInt(mMaxFrameRateChoices[idx].substring(0, mMaxFrameRateChoices[idx].indexOf(' '))) == mMaxFrameRate) {
					break;
				}
			}
			if (idx == mMaxFrameRateChoices.length) {
				idx = 0;
			}
			Spinner maxFrameRateSpinner = (Spinner)findViewById(R.id.maxFrameRate);
			maxFrameRateSpinner.setSelection(idx);
			
			CheckBox showLevelMeterCheckBox = (CheckBox)findViewById(R.id.showLevelMeter);
			showLevelMeterCheckBox.setChecked(mShowMeter != 0);
			
			CheckBox showBeatsCheckBox = (CheckBox)findViewById(R.id.showBeats);
			showBeatsCheckBox.setChecked(mShowBeats != 0);
			
			EditText editText = (EditText)findViewById(R.id.targetBeatRate);
    		Spinner targetBeatRateChoicesSpinner = (Spinner)findViewById(R.id.targetBeatRateChoices);
			// Automatic codes show their label text. A positive rate shows its number and selects
			// its fixed entry or "Other". Setting the text here also runs the TextWatcher, which
			// makes the same choice.
			if (mTargetBeatRateSetting == -999999) {
				editText.setText(mTargetBeatRateSettingChoices[0]);
				targetBeatRateChoicesSpinner.setSelection(0);
			}
			else if (mTargetBeatRateSetting == -999998) {
				editText.setText(mTargetBeatRateSettingChoices[1]);
				targetBeatRateChoicesSpinner.setSelection(1);
			}
			else {
				// A non-positive value other than the two automatic codes becomes 21600 (6/s).
				if (mTargetBeatRateSetting <= 0) {
					mTargetBeatRateSetting = 21600;
				}
				editText.setText(Integer.toString(mTargetBeatRateSetting));
        		for (idx=3; idx<mTargetBeatRateSettingChoices.length; ++idx) {
        			if (mTargetBeatRateSetting == Integer.parseInt(mTargetBeatRateSettingChoices[idx].substring(0, mTargetBeatRateSettingChoices[idx].indexOf(' ')))) {
        				break;
        			}
        		}
        		if (idx >= mTargetBeatRateSettingChoices.length) {
        			idx = 2; //"Other"
        		}
				targetBeatRateChoicesSpinner.setSelection(idx);
			}
			
			CheckBox showIntegratedSpectraCheckBox = (CheckBox)findViewById(R.id.showIntegratedSpectra);
			showIntegratedSpectraCheckBox.setChecked(mShowIntegratedSpectra != 0);
			
			CheckBox showWaveformCheckBox = (CheckBox)findViewById(R.id.showWaveform);
			showWaveformCheckBox.setChecked(mShowWaveform != 0);
			
			CheckBox showSpectrumCheckBox = (CheckBox)findViewById(R.id.showSpectrum);
			showSpectrumCheckBox.setChecked(mShowSpectrum != 0);
			
			CheckBox showSpectrogramCheckBox = (CheckBox)findViewById(R.id.showSpectrogram);
			showSpectrogramCheckBox.setChecked(mShowSpectrogram != 0);
			
			idx = mSpectrogramPalette;
			Spinner spectrogramPaletteSpinner = (Spinner)findViewById(R.id.spectrogramPalette);
			spectrogramPaletteSpinner.setSelection(idx);
			spectrogramPaletteSpinner.setEnabled(mShowSpectrogram != 0);
			
			CheckBox markAxesCheckBox = (CheckBox)findViewById(R.id.markAxes);
			markAxesCheckBox.setChecked(mMarkAxes != 0);
			
			// 1000 Hz spacing selects position 0 and 5000 Hz selects position 4.
			idx = mFrequencyMarkSpacing/1000-1;
			Spinner frequencyMarkSpacingSpinner = (Spinner)findViewById(R.id.frequencyMarkSpacing);
			frequencyMarkSpacingSpinner.setSelection(idx);
			
			CheckBox upsideDownUICheckBox = (CheckBox)findViewById(R.id.upsideDownUI);
			upsideDownUICheckBox.setChecked(mUseUpsideDownUIWhenOrientatedUpsideDown != 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		initingUI = false;
		
		// Runs after the flag is cleared, so the checks and any warning dialog reflect the loaded
		// values.
		determineIfMinSpectrogramHeightExceedsNumBins();
		updateDependencies();
	}
    
    /**
     * Maps the frequency range in Hz to bin indexes. Each bin spans (rate/2)/(N/2+1) Hz. With N
     * 256 and rate 8000 that is 4000/129, about 31.0 Hz, so 0..24000 Hz gives bins 0..774 and the
     * end is clamped to 129. The start uses floor and the end uses ceil, so partial bins at both
     * edges are kept, and the end always lies at least one bin above the start.
     */
    private static void setSpectrogramBinRange() {
		//Map the spectrogram frequency range onto transform bin indices
		int numBins = mTransformFrames/2+1;
    	// Integer division happens before widening, so 11025 gives 5512, not 5512.5.
    	double nyquistFrequency = mSampleRate/2;
    	double spectrogramBinFrequencyRange = nyquistFrequency/numBins;
    	mSpectrogramStartBin = (int)Math.floor(mSpectrogramStartFrequency/spectrogramBinFrequencyRange);
    	mSpectrogramEndBin = (int)Math.ceil(mSpectrogramEndFrequency/spectrogramBinFrequencyRange);
		if (mSpectrogramStartBin < 0) {mSpectrogramStartBin = 0;}
		if (mSpectrogramStartBin > numBins-1) {mSpectrogramStartBin = numBins-1;}
		if (mSpectrogramEndBin <= mSpectrogramStartBin) {mSpectrogramEndBin = mSpectrogramStartBin+1;} //At least one bin
		if (mSpectrogramEndBin > numBins) {mSpectrogramEndBin = numBins;}
    }
    
    /**
     * Shows the progress dialog, then probes 8-bit and 16-bit rates on a worker thread. Progress
     * runs from 0 to 48 for the 8-bit pass and from 48 to 96 for the 16-bit pass, one step per
     * whole-kHz rate. This matches the maximum of 96 set here after showDialog has reset it to
     * 100.
     */
    private void scanForSupportedSampleRates() {
        showDeterminateProgressDialog("Scanning...");
		setDeterminateProgressDialogMax(96);
		setDeterminateProgressDialogProgress(0);
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
            	try {
					List<Integer> sampleRates8bit = scanForSupportedSampleRates(0, 1, 1);
					List<Integer> sampleRates16bit = scanForSupportedSampleRates(48, 2, 1);
					// Set after both passes return, whether cancelled or not.
					mSampleOptionsHaveBeenScanned = true;
					// A cancelled scan builds no message and shows no results.
					if (!mDeterminateDialogCanceled) {
		        		mSampleSizeRateScanResultsMsg = "This system supports:\n";
		        		for (Integer rate : sampleRates8bit) {
		        			mSampleSizeRateScanResultsMsg += "8 bit, " + rate + " Hz\n";
		        		}
		        		for (Integer rate : sampleRates16bit) {
		        			mSampleSizeRateScanResultsMsg += "16 bit, " + rate + " Hz\n";
		        		}
						// Dialog calls go through runOnUiThread because this code runs on the
						// worker thread.
						mSelf.runOnUiThread(new Runnable() {
				            @Override public void run() {
				                closeDeterminateProgressDialog();
				                showDialog(DLOG_SAMPLE_RATE_SCAN_RESULTS_ID);
				            }
				        });
					}
            	}
    			catch (Exception e) {
    				MainActivity.dumpException(e);
    			}
        		// Runs after both success and an exception, so a failed scan still closes the
        		// dialog unless it was cancelled.
        		if (!mDeterminateDialogCanceled) {
        			if (mDeterminateProgressDialog != null) {
        				mDeterminateProgressDialog.setCancelable(true);
        			}
					mSelf.runOnUiThread(new Runnable() {
			            @Override public void run() {
							closeDeterminateProgressDialog();
			            }
			        });
        		}
            }
        });
        thread.start();
    }
    
	/**
	 * Tests each rate with AudioRecord.getMinBufferSize and counts it as supported when the result
	 * is positive. Rates run from 1000 to 48000 Hz in 1000 Hz steps, with 11025, 22050 and 44100
	 * inserted in order. When cancelled, it returns the rates found so far.
	 */
	private List<Integer> scanForSupportedSampleRates(int progress, int sampleBytes, int numChannels) {
		int channelConfig = numChannels==1?AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		int audioFormat = sampleBytes==1?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT;
		
		//Check at 1kHz resolution up to 48kHz, plus the standard 11025, 22050 and 44100 rates
		List<Integer> goodSampleRates = new ArrayList<Integer>();
		int rateStep=1000;
		boolean _11025Done = false;
		boolean _22050Done = false;
		boolean _44100Done = false;
		for (int sampleRateCount=rateStep; sampleRateCount<=48000; sampleRateCount+=rateStep) {
			int sampleRate = sampleRateCount;
			// When the step first passes 11025, at 12000, that pass tests 11025 instead and steps
			// the counter back to 11000, so 12000 is tested on the next pass. The same holds for
			// 22050 at 23000 and 44100 at 45000.
			if ((sampleRate-rateStep<11025) && (sampleRate>11025) && !_11025Done) {
				sampleRate = 11025;
				sampleRateCount -= rateStep;
				_11025Done = true;
			}
			if ((sampleRate-rateStep<22050) && (sampleRate>22050) && !_22050Done) {
				sampleRate = 22050;
				sampleRateCount -= rateStep;
				_22050Done = true;
			}
			if ((sampleRate-rateStep<44100) && (sampleRate>44100) && !_44100Done) {
				sampleRate = 44100;
				sampleRateCount -= rateStep;
				_44100Done = true;
			}
			int minBufferBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			if (minBufferBytes > 0) {
				goodSampleRates.add(sampleRate);
			}
			// Only whole-kHz rates move the bar, 48 per pass, so the three inserted rates add no
			// step.
			if (sampleRate%1000 == 0) {
				if (++progress > 96) {progress = 96;}
				setDeterminateProgressDialogProgress(progress);
			}
			if (mDeterminateDialogCanceled) {break;}
		}
		return goodSampleRates;
	}
	
	/**
	 * Parses the selected sampling label into mSampleBytes and mSampleRate, asks AudioRecord for a
	 * mono buffer size, and shows red or green status text. Only ERROR_BAD_VALUE marks the pair
	 * unsupported; any other result counts as supported. Returns false when the pair is
	 * unsupported or when the spinner has no view yet.
	 */
	private boolean determineHardwareSupport() {
        	Spinner sampleRateBytesSpinner = (Spinner)findViewById(R.id.sampleRateBytes);
        	TextView selectedTextView = (TextView)sampleRateBytesSpinner.getSelectedView();
		if (selectedTextView == null) {return false;} //Might not be built yet
        	String userVal = selectedTextView.getText().toString();
        	int[] samplingChoice = parseSampleBytesRate(userVal);
        	mSampleBytes = samplingChoice[0];
        	mSampleRate = samplingChoice[1];
		int audiorecSamplingSize = mSampleBytes==1?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT;
		int audiorecChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int minBufferBytes = AudioRecord.getMinBufferSize(mSampleRate, audiorecChannels, audiorecSamplingSize);
		boolean unsupported = (minBufferBytes==AudioRecord.ERROR_BAD_VALUE); //== -2
		if (unsupported) {
			((TextView)findViewById(R.id.hardwareSupportDesc)).setText(R.string.hardwareDoesNotSupportSettings);
	        ((TextView)findViewById(R.id.hardwareSupportDesc)).setTextColor(0xFFFF0000);
			((TextView)findViewById(R.id.sampleRateBytesDesc2)).setText(R.string.hardwareDoesNotSupportSettingsShortErr);
			((TextView)findViewById(R.id.sampleRateBytesDesc2)).setVisibility(View.VISIBLE);
			findViewById(R.id.mainLayout).requestLayout();
		}
		else {
			((TextView)findViewById(R.id.hardwareSupportDesc)).setText(R.string.hardwareSupportsSettings);
	        ((TextView)findViewById(R.id.hardwareSupportDesc)).setTextColor(0xFF00FF00);
			((TextView)findViewById(R.id.sampleRateBytesDesc2)).setVisibility(View.GONE);
			findViewById(R.id.mainLayout).requestLayout();
		}
		return !unsupported;
	}
	
	/**
	 * Shows an orange warning when the spectrogram's bin count is larger than the height
	 * MainView.determineMaxSpectrogramHeight allows for mMinViewHeight. On the way it reads the
	 * spectrum type and transform size from their spinners into the statics. Returns false when
	 * the warning is shown and true otherwise, including when the spectrogram is off or an octave
	 * band type is chosen.
	 */
	private boolean determineIfSpectrogramIsTooBig() {
		boolean showWarning = false;
        	CheckBox showSpectrogramCheckBox = (CheckBox)findViewById(R.id.showSpectrogram);
		if (showSpectrogramCheckBox.isChecked()) {
			Spinner spectrumTypeSpinner = (Spinner)findViewById(R.id.spectrumType);
			if (spectrumTypeSpinner != null) {
				mSpectrumType = spectrumTypeSpinner.getSelectedItemPosition();
				//Octave-band spectra never definitively exceed the view
				if ((mSpectrumType!=Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE) && (mSpectrumType!=Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER) && (mSpectrumType!=Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)) {
		        	Spinner transformSizeSpinner = (Spinner)findViewById(R.id.transformSize);
					if (transformSizeSpinner != null) {
			        	TextView selectedTextView = (TextView)transformSizeSpinner.getSelectedView();
			        	if (selectedTextView != null) {
			        		String userVal = selectedTextView.getText().toString();
			        		// Without a selected view, the current mTransformFrames is used.
			        		mTransformFrames = Integer.parseInt(userVal);
			        	}
					}

		    		// 256 samples give 129 bins to fit.
		    		int numBins = mTransformFrames/2+1;
		    		int maxSpectrogramHeight = MainView.determineMaxSpectrogramHeight(mMinViewHeight, numBins);
					if (maxSpectrogramHeight < numBins) {showWarning = true;} //Num bins exceed view boundaries
				}
			}
		}
		// The same short message is shown beside the transform size and beside the status bar,
		// waveform and spectrum settings, since each of these changes the available height.
		if (showWarning) {
			((TextView)findViewById(R.id.transformSizeFitsViewDesc)).setText(R.string.spectrogramExceedsViewSize);
			((TextView)findViewById(R.id.transformSizeFitsViewDesc)).setTextColor(0xFFFF8800);
			((TextView)findViewById(R.id.transformSizeDesc2)).setText(R.string.transformSizeExceedsViewSizeShortErr);
			((TextView)findViewById(R.id.showStatusBarDesc2)).setText(R.string.transformSizeExceedsViewSizeShortErr);
			((TextView)findViewById(R.id.showWaveformDesc2)).setText(R.string.transformSizeExceedsViewSizeShortErr);
			((TextView)findViewById(R.id.showSpectrumDesc2)).setText(R.string.transformSizeExceedsViewSizeShortErr);
			((TextView)findViewById(R.id.transformSizeDesc2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.showStatusBarDesc2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.showWaveformDesc2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.showSpectrumDesc2)).setVisibility(View.VISIBLE);
			findViewById(R.id.mainLayout).requestLayout();
			return false;
		}
		else {
			((TextView)findViewById(R.id.transformSizeFitsViewDesc)).setText(R.string.spectrogramFitsInViewSize);
			((TextView)findViewById(R.id.transformSizeFitsViewDesc)).setTextColor(0xFF00FF00);
			((TextView)findViewById(R.id.transformSizeDesc2)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.showStatusBarDesc2)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.showWaveformDesc2)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.showSpectrumDesc2)).setVisibility(View.GONE);
			findViewById(R.id.mainLayout).requestLayout();
			return true;
		}
	}
	
    /**
     * Warns when the chosen minimum height is larger than the bin count. Transform 256 gives 129
     * bins, so 257 px warns; transform 512 gives 257 bins, so 257 px does not. Nothing is checked
     * when either spinner has no view or "None" is chosen.
     */
    private void determineIfMinSpectrogramHeightExceedsNumBins() {
       	Spinner spinnerTransformSize = (Spinner)findViewById(R.id.transformSize);
		String userVal = "";
    	int transformFrames = -1;
       	TextView selectedTextView = (TextView)spinnerTransformSize.getSelectedView();
       	if (selectedTextView != null) {
	       	userVal = selectedTextView.getText().toString();
        		transformFrames = Integer.parseInt(userVal);
       	}
		
       	Spinner spinnerMinSpectrogramHeight = (Spinner)findViewById(R.id.minSpectrogramHeight);
		int minSpectrogramHeight = -1;
       	TextView selectedHeightView = (TextView)spinnerMinSpectrogramHeight.getSelectedView();
       	if (selectedHeightView != null) {
       		userVal = selectedHeightView.getText().toString();
       		if (userVal.equals(mMinSpectrogramHeightChoices[0])) {
	       		minSpectrogramHeight = -1; //Interpret -1 as no limit/none
       		}
       		else {
	       		minSpectrogramHeight = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')));
       		}
       	}
		
		if ((transformFrames != -1) && (minSpectrogramHeight != -1) && (minSpectrogramHeight > transformFrames/2+1)) {
			showDialog(DLOG_SPECTROGRAM_HEIGHT_WARNING_ID);
		}
    }
    
    /**
     * Loads the settings file into the statics. Values are parsed into locals seeded from the
     * current statics and copied over only after the whole layout has parsed, so a parse error
     * leaves the statics as they were. Fields an older layout lacks keep their current values. The
     * search for the v1.0 file runs in every case, even after a failure.
     */
    public static void readPrefs(Context context, FileInputStream fileInputStream) {
			int movePrefsAndExtrasToFront = mMovePrefsAndExtrasToFront;
			int source = mSource;
			int sampleRate = mSampleRate;
			int sampleBytes = mSampleBytes;
			int transformSize = mTransformFrames;
			int windowType = mWindowType;
			int spectrumType = mSpectrumType;
			int numOctaveDivisions = mNumOctaveDivisions;
			int baseOctaveFrequency = mBaseOctaveFrequency;
			int spectrogramStartFrequency = mSpectrogramStartFrequency;
			int spectrogramEndFrequency = mSpectrogramEndFrequency;
			int doublePrecisionFloats = mDoublePrecisionFloats;
			int subtractMeanSignal = mSubtractMeanSignal;
			int showStatusBar = mShowStatusBar;
			int keepScreenAwake = mKeepScreenAwake;
			int keepScreenBright = mKeepScreenBright;
			int showOccasionalHelpMsgs = mShowOccasionalHelpMsgs;
			int uiScalar = mUIScalar;
			int minSpectrogramHeight = mMinSpectrogramHeight;
			int maxRecordingSecs = mMaxRecordingSecs;
			int skippedSpectraMethod = mSkippedSpectraMethod;
			int maxFrameRate = mMaxFrameRate;
			int showLevelMeter = mShowMeter;
			int showBeats = mShowBeats;
			int targetBeatRateSetting = mTargetBeatRateSetting;
			int showIntegratedSpectra = mShowIntegratedSpectra;
			int showWaveform = mShowWaveform;
			int showSpectrum = mShowSpectrum;
			int showSpectrogram = mShowSpectrogram;
			int spectrogramPalette = mSpectrogramPalette;
			int markAxes = mMarkAxes;
			int frequencyMarkSpacing = mFrequencyMarkSpacing;
			int upsideDownUI = mUseUpsideDownUIWhenOrientatedUpsideDown;
			int waveformAmpScale = mWaveformAmpScale;
			int waveformTimeScale = mWaveformTimeScale;
			int invGain = mInvGain;
			int maxDB = mMaxDB;
        try {
        	BufferedInputStream bis = new BufferedInputStream(fileInputStream);
    		int fileLen = bis.available();
    		byte[] b = new byte[fileLen];
    		bis.read(b, 0, fileLen);
        	bis.close();
        	String s = new String(b);
        	// String.split drops trailing empty strings, so the final newline written by
        	// writePrefs adds no line.
        	String lines[] = s.split("\n"); //1st is version num, following are values, one on each line
        	int version = 0;
			int l = 0;
        	version = Integer.parseInt(lines[l++]);
        	switch (version) {
        	case 6:
				// Version 6 is the version line plus 36 values, in the order writePrefs writes
				// them; a shorter file loads nothing.
				if (lines.length >= 36+1) {
					movePrefsAndExtrasToFront = Integer.parseInt(lines[l++]);
					source = Integer.parseInt(lines[l++]);
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					windowType = Integer.parseInt(lines[l++]);
					spectrumType = Integer.parseInt(lines[l++]);
					numOctaveDivisions = Integer.parseInt(lines[l++]);
					baseOctaveFrequency = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					showOccasionalHelpMsgs = Integer.parseInt(lines[l++]);
					uiScalar = Integer.parseInt(lines[l++]);
					minSpectrogramHeight = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					skippedSpectraMethod = Integer.parseInt(lines[l++]);
					maxFrameRate = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showBeats = Integer.parseInt(lines[l++]);
					targetBeatRateSetting = Integer.parseInt(lines[l++]);
					showIntegratedSpectra = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
					maxDB = Integer.parseInt(lines[l++]);
				}
        		break;
			// Version 5 lacks only the first value, mMovePrefsAndExtrasToFront.
			case 5:
				if (lines.length >= 36) {
					source = Integer.parseInt(lines[l++]);
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					windowType = Integer.parseInt(lines[l++]);
					spectrumType = Integer.parseInt(lines[l++]);
					numOctaveDivisions = Integer.parseInt(lines[l++]);
					baseOctaveFrequency = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					showOccasionalHelpMsgs = Integer.parseInt(lines[l++]);
					uiScalar = Integer.parseInt(lines[l++]);
					minSpectrogramHeight = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					skippedSpectraMethod = Integer.parseInt(lines[l++]);
					maxFrameRate = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showBeats = Integer.parseInt(lines[l++]);
					targetBeatRateSetting = Integer.parseInt(lines[l++]);
					showIntegratedSpectra = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
					maxDB = Integer.parseInt(lines[l++]);
				}
	        		break;
			// Version 4 also lacks the beat display flag and the target beat rate.
			case 4:
				if (lines.length >= 33) {
					source = Integer.parseInt(lines[l++]);
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					windowType = Integer.parseInt(lines[l++]);
					spectrumType = Integer.parseInt(lines[l++]);
					numOctaveDivisions = Integer.parseInt(lines[l++]);
					baseOctaveFrequency = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					showOccasionalHelpMsgs = Integer.parseInt(lines[l++]);
					uiScalar = Integer.parseInt(lines[l++]);
					minSpectrogramHeight = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					skippedSpectraMethod = Integer.parseInt(lines[l++]);
					maxFrameRate = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
					maxDB = Integer.parseInt(lines[l++]);
				}
	        		break;
			// Version 3 also lacks octave divisions, octave base, UI scalar and minimum
			// spectrogram height.
			case 3:
				if (lines.length >= 30) {
					source = Integer.parseInt(lines[l++]);
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					windowType = Integer.parseInt(lines[l++]);
					spectrumType = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					showOccasionalHelpMsgs = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					skippedSpectraMethod = Integer.parseInt(lines[l++]);
					maxFrameRate = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
					maxDB = Integer.parseInt(lines[l++]);
				}
	        		break;
			// Version 2 also lacks source, window type and max dB.
			case 2:
				if (lines.length >= 27) {
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					spectrumType = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					showOccasionalHelpMsgs = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					skippedSpectraMethod = Integer.parseInt(lines[l++]);
					maxFrameRate = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					// Stored palettes of 3 and above move up one, so 3 becomes 4 and lines up with
					// the current list.
					if (spectrogramPalette >= 3) {
						++spectrogramPalette;
					}
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
				}
	        		break;
			case 1:
				// Version 1 writes the v1.0 marker file first, so this user gets the full
				// transform list. The layout also lacks spectrum type, help messages, skipped
				// spectra method and frame rate.
				writeV1freebieFile(context);
				if (lines.length >= 23) {
					sampleRate = Integer.parseInt(lines[l++]);
					sampleBytes = Integer.parseInt(lines[l++]);
					transformSize = Integer.parseInt(lines[l++]);
					spectrogramStartFrequency = Integer.parseInt(lines[l++]);
					spectrogramEndFrequency = Integer.parseInt(lines[l++]);
					doublePrecisionFloats = Integer.parseInt(lines[l++]);
					subtractMeanSignal = Integer.parseInt(lines[l++]);
					showStatusBar = Integer.parseInt(lines[l++]);
					keepScreenAwake = Integer.parseInt(lines[l++]);
					keepScreenBright = Integer.parseInt(lines[l++]);
					maxRecordingSecs = Integer.parseInt(lines[l++]);
					showLevelMeter = Integer.parseInt(lines[l++]);
					showWaveform = Integer.parseInt(lines[l++]);
					showSpectrum = Integer.parseInt(lines[l++]);
					showSpectrogram = Integer.parseInt(lines[l++]);
					spectrogramPalette = Integer.parseInt(lines[l++]);
					markAxes = Integer.parseInt(lines[l++]);
					frequencyMarkSpacing = Integer.parseInt(lines[l++]);
					upsideDownUI = Integer.parseInt(lines[l++]);
					waveformAmpScale = Integer.parseInt(lines[l++]);
					waveformTimeScale = Integer.parseInt(lines[l++]);
					invGain = Integer.parseInt(lines[l++]);
				}
	        		break;
			// Unknown versions parse nothing, and the locals copy the current values back.
			default:
				break;
        	}

			// Files older than version 4 get an end frequency of 24000 Hz, whatever they stored.
			if (version < 4) {
				spectrogramEndFrequency = 24000;
			}
			// Keeps the scalar at least 1, so initUI's position mUIScalar-1 is never negative.
			if (uiScalar < 1) {
				uiScalar = 1;
			}
			
			mMovePrefsAndExtrasToFront = movePrefsAndExtrasToFront;
			mSource = source;
			mSampleRate = sampleRate;
			mSampleBytes = sampleBytes;
			mTransformFrames = transformSize;
			mWindowType = windowType;
			mSpectrumType = spectrumType;
			mNumOctaveDivisions = numOctaveDivisions;
			mBaseOctaveFrequency = baseOctaveFrequency;
			mSpectrogramStartFrequency = spectrogramStartFrequency;
			mSpectrogramEndFrequency = spectrogramEndFrequency;
			mDoublePrecisionFloats = 0; //Ignore this setting; there is no longer any way to set it.
			mSubtractMeanSignal = subtractMeanSignal;
			mShowStatusBar = showStatusBar;
			mKeepScreenAwake = keepScreenAwake;
			mKeepScreenBright = keepScreenBright;
			mShowOccasionalHelpMsgs = showOccasionalHelpMsgs;
			mUIScalar = uiScalar;
			mMinSpectrogramHeight = minSpectrogramHeight;
			mMaxRecordingSecs = maxRecordingSecs;
			mSkippedSpectraMethod = skippedSpectraMethod;
			mMaxFrameRate = maxFrameRate;
			mShowMeter = showLevelMeter;
			mShowBeats = showBeats;
			mTargetBeatRateSetting = targetBeatRateSetting;
			mShowIntegratedSpectra = showIntegratedSpectra;
			mShowWaveform = showWaveform;
			mShowSpectrum = showSpectrum;
			mShowSpectrogram = showSpectrogram;
			mSpectrogramPalette = spectrogramPalette;
			mMarkAxes = markAxes;
			mFrequencyMarkSpacing = frequencyMarkSpacing;
			mUseUpsideDownUIWhenOrientatedUpsideDown = upsideDownUI;
			mWaveformAmpScale = waveformAmpScale;
			mWaveformTimeScale = waveformTimeScale;
			mInvGain = invGain;
			mMaxDB = maxDB;
			
			// The bins follow the freshly loaded size, rate and range.
			setSpectrogramBinRange();
        }
        catch (Exception e) {
        	e.getMessage();
        }
		searchForV1freebieFile(context);
    }
    
    /**
     * Reads each widget back into the statics, using the spinner position for indexed settings and
     * parsing the label text for numeric ones, then saves the file through writePrefs.
     */
    private void writePrefsFromUI() {
		CheckBox movePrefsAndExtrasToFrontCheckBox = (CheckBox)findViewById(R.id.movePrefsAndExtrasToFront);
		mMovePrefsAndExtrasToFront = movePrefsAndExtrasToFrontCheckBox.isChecked()?1:0;
		
		Spinner sourceSpinner = (Spinner)findViewById(R.id.source);
		mSource = sourceSpinner.getSelectedItemPosition();
		
		Spinner sampleRateBytesSpinner = (Spinner)findViewById(R.id.sampleRateBytes);
		TextView selectedSampleRateBytesView = (TextView)sampleRateBytesSpinner.getSelectedView();
		String userVal = selectedSampleRateBytesView.getText().toString();
		int[] samplingChoice = parseSampleBytesRate(userVal);
		mSampleBytes = samplingChoice[0];
		mSampleRate = samplingChoice[1];
		
		Spinner transformSizeSpinner = (Spinner)findViewById(R.id.transformSize);
		TextView selectedTransformSizeView = (TextView)transformSizeSpinner.getSelectedView();
		mTransformFrames = Integer.parseInt(selectedTransformSizeView.getText().toString());
		
		Spinner windowTypeSpinner = (Spinner)findViewById(R.id.windowType);
		mWindowType = windowTypeSpinner.getSelectedItemPosition();
		
		Spinner spectrumTypeSpinner = (Spinner)findViewById(R.id.spectrumType);
		mSpectrumType = spectrumTypeSpinner.getSelectedItemPosition();
		
		Spinner numOctaveDivisionsSpinner = (Spinner)findViewById(R.id.numOctaveDivisions);
		TextView selectedNumOctaveDivisionsView = (TextView)numOctaveDivisionsSpinner.getSelectedView();
		mNumOctaveDivisions = Integer.parseInt(selectedNumOctaveDivisionsView.getText().toString());
		
		Spinner baseOctaveFrequencySpinner = (Spinner)findViewById(R.id.baseOctaveFrequency);
		TextView selectedBaseOctaveFrequencyView = (TextView)baseOctaveFrequencySpinner.getSelectedView();
		userVal = selectedBaseOctaveFrequencyView.getText().toString();
		// The number before the space is kept, so "440 Hz" gives 440.
		mBaseOctaveFrequency = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')));
		
		Spinner freqMinSpinner = (Spinner)findViewById(R.id.freqMin);
		TextView selectedFreqMinView = (TextView)freqMinSpinner.getSelectedView();
		userVal = selectedFreqMinView.getText().toString();
		// "3 kHz" gives 3000 Hz.
		mSpectrogramStartFrequency = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')))*1000;
		
		Spinner freqMaxSpinner = (Spinner)findViewById(R.id.freqMax);
		TextView selectedFreqMaxView = (TextView)freqMaxSpinner.getSelectedView();
		userVal = selectedFreqMaxView.getText().toString();
		mSpectrogramEndFrequency = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')))*1000;
		
		mDoublePrecisionFloats = 0;
		
		CheckBox subtractMeanSignalCheckBox = (CheckBox)findViewById(R.id.subtractMeanSignal);
		mSubtractMeanSignal = subtractMeanSignalCheckBox.isChecked()?1:0;
		
		CheckBox showStatusBarCheckBox = (CheckBox)findViewById(R.id.showStatusBar);
		mShowStatusBar = showStatusBarCheckBox.isChecked()?1:0;
		
		CheckBox keepScreenAwakeCheckBox = (CheckBox)findViewById(R.id.keepScreenAwake);
		mKeepScreenAwake = keepScreenAwakeCheckBox.isChecked()?1:0;
		
		CheckBox keepScreenBrightCheckBox = (CheckBox)findViewById(R.id.keepScreenBright);
		mKeepScreenBright = keepScreenBrightCheckBox.isChecked()?1:0;
		
		CheckBox showOccasionalHelpMsgsCheckBox = (CheckBox)findViewById(R.id.showOccasionalHelpMsgs);
		mShowOccasionalHelpMsgs = showOccasionalHelpMsgsCheckBox.isChecked()?1:0;
		
		Spinner uiScalarSpinner = (Spinner)findViewById(R.id.uiScalar);
		TextView selectedUIScalarView = (TextView)uiScalarSpinner.getSelectedView();
		userVal = selectedUIScalarView.getText().toString();
		// The number before the X is kept, so "2X" gives 2.
		mUIScalar = Integer.parseInt(userVal.substring(0, userVal.indexOf('X')));
		
		Spinner minSpectrogramHeightSpinner = (Spinner)findViewById(R.id.minSpectrogramHeight);
		TextView selectedMinSpectrogramHeightView = (TextView)minSpectrogramHeightSpinner.getSelectedView();
		userVal = selectedMinSpectrogramHeightView.getText().toString();
		if (userVal.equals(mMinSpectrogramHeightChoices[0])) {
			mMinSpectrogramHeight = -1; //Interpret -1 as no limit/none
		}
		else {
			mMinSpectrogramHeight = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')));
		}
		
		Spinner maxRecordingMinsSpinner = (Spinner)findViewById(R.id.maxRecordingMins);
		TextView selectedMaxRecordingMinsView = (TextView)maxRecordingMinsSpinner.getSelectedView();
		userVal = selectedMaxRecordingMinsView.getText().toString();
		// The label's last word sets the scale: "30 secs" stores 30 and "2 mins" stores 120.
		String unit = userVal.substring(userVal.lastIndexOf(' ')+1);
		userVal = userVal.substring(0, userVal.indexOf(' '));
		if (unit.equals("secs")) {
			mMaxRecordingSecs = Integer.parseInt(userVal);
		}
		else {
			mMaxRecordingSecs = Integer.parseInt(userVal)*60;
		}
		
		Spinner skippedSpectraMethodSpinner = (Spinner)findViewById(R.id.skippedSpectraMethod);
		mSkippedSpectraMethod = skippedSpectraMethodSpinner.getSelectedItemPosition();
		
		Spinner maxFrameRateSpinner = (Spinner)findViewById(R.id.maxFrameRate);
		TextView selectedMaxFrameRateView = (TextView)maxFrameRateSpinner.getSelectedView();
		userVal = selectedMaxFrameRateView.getText().toString();
		mMaxFrameRate = Integer.parseInt(userVal.substring(0, userVal.indexOf(' ')));
		
		CheckBox showLevelMeterCheckBox = (CheckBox)findViewById(R.id.showLevelMeter);
		mShowMeter = showLevelMeterCheckBox.isChecked()?1:0;
		
		CheckBox showBeatsCheckBox = (CheckBox)findViewById(R.id.showBeats);
		mShowBeats = showBeatsCheckBox.isChecked()?1:0;
		
		EditText editText = (EditText)findViewById(R.id.targetBeatRate);
		userVal = editText.getText().toString();
		// Same parsing as the TextWatcher: choice labels give their automatic codes, non-positive
		// numbers give 21600, and text that is not a number gives the default automatic code.
		try {
        	if (userVal.equals(mTargetBeatRateSettingChoices[0])) {
            	mTargetBeatRateSetting = -999999;
        	}
        	else if (userVal.equals(mTargetBeatRateSettingChoices[1])) {
            	mTargetBeatRateSetting = -999998;
        	}
        	else {
            	mTargetBeatRateSetting = Integer.parseInt(userVal);
            	if (mTargetBeatRateSetting <= 0) {
            		mTargetBeatRateSetting = 21600;
            	}
        	}
		}
    	catch (Exception e) {
    		mTargetBeatRateSetting = mDefaultTargetBeatRate;
    	}
		
		CheckBox showIntegratedSpectraCheckBox = (CheckBox)findViewById(R.id.showIntegratedSpectra);
		mShowIntegratedSpectra = showIntegratedSpectraCheckBox.isChecked()?1:0;
		
		CheckBox showWaveformCheckBox = (CheckBox)findViewById(R.id.showWaveform);
		mShowWaveform = showWaveformCheckBox.isChecked()?1:0;
		
		CheckBox showSpectrumCheckBox = (CheckBox)findViewById(R.id.showSpectrum);
		mShowSpectrum = showSpectrumCheckBox.isChecked()?1:0;
		
		CheckBox showSpectrogramCheckBox = (CheckBox)findViewById(R.id.showSpectrogram);
		mShowSpectrogram = showSpectrogramCheckBox.isChecked()?1:0;
		
		Spinner spectrogramPaletteSpinner = (Spinner)findViewById(R.id.spectrogramPalette);
		mSpectrogramPalette = spectrogramPaletteSpinner.getSelectedItemPosition();
		
		CheckBox markAxesCheckBox = (CheckBox)findViewById(R.id.markAxes);
		mMarkAxes = markAxesCheckBox.isChecked()?1:0;
		
		Spinner frequencyMarkSpacingSpinner = (Spinner)findViewById(R.id.frequencyMarkSpacing);
		// Position 2 stores 3000 Hz.
		mFrequencyMarkSpacing = (frequencyMarkSpacingSpinner.getSelectedItemPosition()+1)*1000;
		
		CheckBox upsideDownUICheckBox = (CheckBox)findViewById(R.id.upsideDownUI);
		mUseUpsideDownUIWhenOrientatedUpsideDown = upsideDownUICheckBox.isChecked()?1:0;
    	
    	writePrefs(this);
    }
    
    /**
     * Writes the version and 36 values, one decimal integer per line, in exactly the order case 6
     * of readPrefs reads them. Adding a field means changing both places and the version number.
     * Exceptions are caught and dropped.
     */
    public static void writePrefs(Context context) {
    	try {
        	BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput(mPrefsFilename, Context.MODE_WORLD_READABLE));
            String text;
			text = Integer.toString(mPrefsFileVersion);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMovePrefsAndExtrasToFront);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSource);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSampleRate);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSampleBytes);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mTransformFrames);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mWindowType);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSpectrumType);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mNumOctaveDivisions);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mBaseOctaveFrequency);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSpectrogramStartFrequency);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSpectrogramEndFrequency);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mDoublePrecisionFloats);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSubtractMeanSignal);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowStatusBar);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mKeepScreenAwake);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mKeepScreenBright);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowOccasionalHelpMsgs);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mUIScalar);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMinSpectrogramHeight);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMaxRecordingSecs);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSkippedSpectraMethod);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMaxFrameRate);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowMeter);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowBeats);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mTargetBeatRateSetting);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowIntegratedSpectra);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowWaveform);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowSpectrum);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mShowSpectrogram);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mSpectrogramPalette);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMarkAxes);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mFrequencyMarkSpacing);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mUseUpsideDownUIWhenOrientatedUpsideDown);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mWaveformAmpScale);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mWaveformTimeScale);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mInvGain);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			text = Integer.toString(mMaxDB);
			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');

			bos.flush();
            bos.close();
    	}
    	catch (Exception e) {
    		e.getMessage();
    	}
    }
    
    /**
     * Installs a fixed list of ten sampling choices, five rates at 8 and at 16 bits, in place of
     * the full list, and returns 0.
     */
    private int readScannedSamplingOptionsFromFile() {
		mSamplingSizeRateChoices = new String[] {
			"8 bit, 8000 Hz",
			"8 bit, 11025 Hz",
			"8 bit, 22050 Hz",
			"8 bit, 44100 Hz",
			"8 bit, 48000 Hz",
			
			"16 bit, 8000 Hz",
			"16 bit, 11025 Hz",
			"16 bit, 22050 Hz",
			"16 bit, 44100 Hz",
			"16 bit, 48000 Hz",
		};
		return 0;
    }
    
	private static void writeScannedSampleRatesToFile(Context context, List<Integer> sampleRates8bit, List<Integer> sampleRates16bit) {
    	try {
        	BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput(mSampleRatesFilename, Context.MODE_WORLD_READABLE));
            String text;
            for (Integer sampleRate : sampleRates8bit) {
    			text = "1 " + Integer.toString(sampleRate);
    			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');
            }
            for (Integer sampleRate : sampleRates16bit) {
    			text = "2 " + Integer.toString(sampleRate);
    			bos.write(text.getBytes(), 0, text.length()); bos.write('\n');
            }
			bos.flush();
            bos.close();
    	}
    	catch (Exception e) {
    		e.getMessage();
    	}
    }
	
	/**
	 * Looks through the app's private file list for the marker name and remembers a hit; once
	 * found, later calls return at once. An error leaves the flag false.
	 */
	private static void searchForV1freebieFile(Context context) {
		if (mFoundV1freebieFile) {return;}
		try {
			String[] allFiles = context.fileList();
			mFoundV1freebieFile = false;
			for (String file : allFiles) {
				if (file.equals("v1.0_freebie.txt")) {
					mFoundV1freebieFile = true;
					break;
				}
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Creates the marker file unless it is already there, then sets the flag after the write
	 * attempt.
	 */
	private static void writeV1freebieFile(Context context) {
		searchForV1freebieFile(context);
		if (mFoundV1freebieFile) {return;}
    	try {
        	BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput("v1.0_freebie.txt", Context.MODE_WORLD_READABLE));
            bos.write(new String("The presence of this file indicates that this user originally installed v1.0 and upgraded from that point on.\n").getBytes());
			bos.flush();
            bos.close();
    	}
    	catch (Exception e) {
    	}
    	mFoundV1freebieFile = true;
	}
    
    /**
     * In either automatic mode, rounds the measured rate to whole beats (first code) or half beats
     * (second code) and stores 3600 times it. Example: 5.3 beats/s gives 5, so 18000; or 10.6
     * rounds to 11 and halves to 5.5, so 19800. Returns true only when the stored rate changed;
     * manual settings are left alone.
     */
    public static boolean setTargetBeatRate(double actualBeatsPerSec) {
    	boolean changed = false;
		if ((mTargetBeatRateSetting==-999999) || (mTargetBeatRateSetting==-999998)) {
			int oldTargetBeatRate = mTargetBeatRate;
			mTargetBeatRate = (int)Math.round(3600.0*(mTargetBeatRateSetting==-999999?Math.round(actualBeatsPerSec):Math.round(actualBeatsPerSec*2.0)/2.0));
			if (mTargetBeatRate != oldTargetBeatRate) {
				changed = true;
			}
		}
		return changed;
    }
    
    /**
     * Doubles or halves the scale within 1..2^30 and reports whether it moved; halving 1 leaves it
     * at 1 and returns false.
     */
    static public boolean changeWaveformAmpScale(boolean increase) {
    	boolean changed = true;
    	
    	int oldWaveformAmpScale = mWaveformAmpScale;
        if (increase) {
            // The cap at 2^30 keeps the next doubling from overflowing the int.
            if (mWaveformAmpScale < (1<<30)) {
            	mWaveformAmpScale <<= 1;
            }
        }
        else {
            if (mWaveformAmpScale > 1) {
            	mWaveformAmpScale >>= 1;
            }
        }
    	if (mWaveformAmpScale == oldWaveformAmpScale) {changed = false;}
    
    	return changed;
    }
    
    /**
     * Same doubling and halving rule as the amplitude scale, within 1..2^30.
     */
    static public boolean changeWaveformTimeScale(boolean increase) {
    	boolean changed = true;
    	
    	int oldWaveformTimeScale = mWaveformTimeScale;
        if (increase) {
            if (mWaveformTimeScale < (1<<30)) {
            	mWaveformTimeScale <<= 1;
            }
        }
        else {
            if (mWaveformTimeScale > 1) {
            	mWaveformTimeScale >>= 1;
            }
        }
        
    	if (mWaveformTimeScale == oldWaveformTimeScale) {changed = false;}
    	
    	return changed;
    }
    
    /**
     * For dB spectra, a positive step lowers mMaxDB by 5 per unit within mMinMaxDB..mMaxMaxDB, so
     * 96 with delta 2 gives 86. Otherwise it shifts mInvGain: delta 2 turns 16 into 4, and delta
     * -2 turns 4 into 16, never below 1 or above 2^30.
     */
    static public void changeGain(int delta) {
		if ((mSpectrumType==Recording.SPECTRUM_TYPE_DB) || (mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)) {
			mMaxDB -= 5*delta;
			if (mMaxDB > mMaxMaxDB) {
				mMaxDB = mMaxMaxDB;
			}
			else if (mMaxDB < mMinMaxDB) {
				mMaxDB = mMinMaxDB;
			}
		}
		else {
			int gainLevel = Spectrogram.invGainToGainLevel(mInvGain);
	    	mLogger.v(1, "changeGain", "Gain: " + mInvGain + " / " + gainLevel + " by " + delta);
			if (delta > 0) {
				mInvGain >>= delta;
				// A large right shift can reach 0, which is raised to 1.
				if (mInvGain <= 0) {mInvGain = 1;}
			}
			else {
				// Doubles once per unit of negative delta and stops at 2^30 so the int cannot
				// overflow.
				for (int d=-1; (d>=delta) && (mInvGain<(1<<30)); --d) {
					mInvGain <<= 1;
				}
			}
			gainLevel = Spectrogram.invGainToGainLevel(mInvGain);
	    	mLogger.v(-1, "changeGain", "Gain: " + mInvGain + "  " + gainLevel);
		}
	}
	
	//Adjusts the inverse gain when converting between amplitude and power spectra
	private static void changeGainQuadratically(boolean increase) {
		if ((mSpectrumType==Recording.SPECTRUM_TYPE_DB) || (mSpectrumType==Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)) {
			return;
		}
		else {
	    	mLogger.v(1, "changeGainQuadratically", "Gain: " + mInvGain + " / " + Spectrogram.invGainToGainLevel(mInvGain) + "  inc: " + increase);
	    	int bitPos = 0;
	    	for (bitPos=0; bitPos<31; ++bitPos) {
	    		// A zero mInvGain ends the search at 31, which then moves and is clamped like any
	    		// other position.
	    		if ((mInvGain & 1<<bitPos) != 0) {break;}
	    	}
	    	mLogger.v(0, "changeGainQuadratically", "bitPos: " + bitPos);
    		bitPos += increase?-7:7;
	    	mLogger.v(0, "changeGainQuadratically", "bitPos: " + bitPos);
			if (bitPos > 30) {bitPos = 30;}
			else if (bitPos < 0) {bitPos = 0;}
	    	mLogger.v(0, "changeGainQuadratically", "bitPos: " + bitPos);
			mInvGain = 1<<bitPos;
			mLogger.v(-1, "changeGainQuadratically", "Gain: " + mInvGain + " / " + Spectrogram.invGainToGainLevel(mInvGain));
		}
	}
    
    /**
     * Recomputes mUseUpsideDownUI only when the reported orientation flips. It is true only when
     * the device is upside down and the option is on.
     */
    static public void setTiltOrientation(boolean rightSideUp) {
    	if (mCurrentlyRightSideUp != rightSideUp) {
    		mCurrentlyRightSideUp = rightSideUp;
    		mUseUpsideDownUI = (mUseUpsideDownUIWhenOrientatedUpsideDown!=0 && !mCurrentlyRightSideUp);
    	}
    }
    
    /**
     * Handles an uncaught exception by printing its stack trace and passing it to
     * Write.writeErrLog.
     */
    public static class MAUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
       @Override public void uncaughtException(Thread thread, Throwable ex) {
    	   ex.printStackTrace();
    	   Write.writeErrLog("Uncaught Exception", ex);
       }
    }
}
