package com.valdario.android.wildspectramobilelite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/************************************************************
 * Main display view, the container for the spectral/waveform
 * display areas.  Draws the plots and
 * responds to touch events (single, double and triple taps,
 * long presses and scrolls).
 * Touch handling routes taps to whichever plot region was hit. It reads the current state and
 * touch mode from the owning activity.
 ************************************************************/
public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	public static final int REDRAW_METHOD = 1;

	// A convenient tag for Logcat
	private static Logger mLogger = new Logger("MV");
	
	/**
	 * Field initializers run after the View super constructor, so getContext() is already usable
	 * here; pixel sizes below multiply a base size by this density factor.
	 */
	public final float mScreenDensityScale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Base text sizes in pixels before the UI scale factor is applied; most callers multiply by
	 * (0.5 + mUIScalar/2), so with density 2 and mUIScalar 1 the message text is 9*2*1 = 18 px,
	 * and with mUIScalar 3 it doubles to 36 px.
	 */
	public final int SPECTROGRAM_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);
	public final int MAINVIEW_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);
	public final int FREQ_AXIS_LABEL_TEXT_SIZE = (int)(8*mScreenDensityScale);
	public final int INTENSITY_LEGEND_TEXT_SIZE = (int)(7*mScreenDensityScale);
	
	/**
	 * Activity that supplies state, touch mode, playback and toasts; null until setOwner, and
	 * several draw paths return early while it is null.
	 */
	private MainActivity mOwner = null;
	/**
	 * Source of the spectrogram, spectra, waveform buffer, beat rates and level; null until
	 * setRecording.
	 */
	private Recording mRecording = null;
	/**
	 * Receives every event from dispatchTouchEvent and calls back into the OnGestureListener and
	 * OnDoubleTapListener methods of this class.
	 */
	private GestureDetector mGestureDetector = null;
	
	/**
	 * Small off-screen canvases for the processing-rate and recording-time messages; in the
	 * upside-down layout the text is rendered here first and then drawn through a 180-degree
	 * rotation matrix. Both are sized in the attribute-set constructor.
	 */
	private BitmapCanvas mProcessingRateFactorCv = null;
	private BitmapCanvas mRecordingTimeCv = null;
	/**
	 * Pre-rendered frequency-axis labels and dB intensity legend, rebuilt by setupFreqAxisLabel
	 * and setupIntensityLegend whenever the layout changes; null when the spectrogram is hidden,
	 * the spectrum type has no legend, or allocation failed.
	 */
	private BitmapCanvas mFreqAxisLabelCv = null;
	private BitmapCanvas mIntensityLegendCv = null;
	/**
	 * Rotate-about-center plus translate matrices that place the two message bitmaps in the bottom
	 * corners; computed in setup and used only on the upside-down path.
	 */
	private Matrix mProcessingRateFactorMatrix = new Matrix();
	private Matrix mRecordingTimeMatrix = new Matrix();
	
	/**
	 * Ticks invalidateCarefully while recording. onFinish sets it back to null, which lets
	 * keepRecordingRedrawTimerAlive detect that it ran out and start a new one.
	 */
	protected CountDownTimer mRecordingRedrawTimer = null;
	/**
	 * Spectra produced per second, set from outside through setHalfTransformsPerSec. It converts
	 * elapsed milliseconds into columns; at 0 the period 1000/0 is infinite, so the estimated draw
	 * position never advances.
	 */
	protected double mHalfTransformsPerSec = 0;
	/**
	 * Fractional estimate of the spectrogram column drawn next, advanced by elapsed time in
	 * drawSpectrogramRecording and held at most half a column past the real recording position;
	 * setNextDrawMode(RECORDING) resets it to 0.
	 */
	protected double mNextSpectrumDrawPos = -1.0;
	/**
	 * A second estimate of the same kind, advanced by invalidateCarefully(Rect), so that deciding
	 * whether to repaint does not disturb the estimate the drawing code uses.
	 */
	protected double mNextSpectrumDrawPosAtInvalidateTime = -1.0;
	/**
	 * Wall-clock time of the last recording draw, with 0 meaning no draw yet. Only
	 * drawSpectrogramRecording moves it forward; the invalidate-time estimate reads it but only
	 * sets it when it is still 0.
	 */
	protected long mTimeOfLastDrawMS = 0;

	/**
	 * Set in setup to minus five seconds expressed in spectra, e.g. -5 / 0.01 s per half transform
	 * gives -500.
	 */
	private int mTimeOfLastBlankSpectrogramToast = 0;
	/**
	 * Lets the blank-spectrogram hint toast appear at most once after each setup.
	 */
	private boolean mNeedToShowBlackSpectrogramToast = true;

	/**
	 * Created with no Looper argument, so messages run on the thread that constructs the view.
	 * Fling steps re-post themselves from here, flash stages trigger the next redraw, and a double
	 * tap is only acted on when its delayed message survives the triple-tap window.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 and arg2 carry the fling velocities or the double-tap coordinates, depending on
			// the message code.
			switch (msg.what)
			{
				case HANDLER_MSG_FLING:
					fling(msg.arg1, msg.arg2);
					break;
				case HANDLER_MSG_FLASH:
					invalidateCarefully();
					break;
				case HANDLER_MSG_DOUBLE_TAP:
					processDoubleTapConfirmed(msg.arg1, msg.arg2);
					break;
				default:
					// Codes not listed above fall through to the base Handler.
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * These flags are static, so every MainView shares them and they survive recreating the view.
	 */
	private static boolean mShowSlowMsg = true;
	private static boolean mShowRecordingTimeMsg = true;

	/**
	 * Distinct codes, so removeMessages can cancel one kind of pending message (e.g. fling on
	 * every touch) without touching the others.
	 */
	private static final int HANDLER_MSG_FLING = 1;
	private static final int HANDLER_MSG_FLASH = 2;
	private static final int HANDLER_MSG_DOUBLE_TAP = 4;
	
	/**
	 * Both delays are 50 ms, so a fling advances and a flash changes stage about 20 times a
	 * second.
	 */
	private static final long FLING_DELAY = 50;
	private static final long FLASH_DELAY = 50;
	
	/**
	 * Within this class mInitPhase is only read for log output.
	 */
	public enum InitPhase {BEGIN, STATUS_BAR_OFF, STATUS_BAR_ON, DONE};
	/**
	 * Selects which branch of onDraw runs: live scrolling, playback with a moving marker, or
	 * static panels.
	 */
	public enum NextDrawMode {PAUSED, RECORDING, PLAYBACK};
	/**
	 * Flash stages run in order; FLASH1 and FLASH3 paint a solid color and FLASH2 and FLASH4 paint
	 * white. A long press starts at FLASH1 (two blinks), while flash() and rejected taps start at
	 * FLASH3 (one blink).
	 */
	private enum Flash {OFF, FLASH1, FLASH2, FLASH3, FLASH4};
		
	private InitPhase mInitPhase = InitPhase.DONE;
	private NextDrawMode mNextDrawMode = NextDrawMode.PAUSED;
	private Flash mFlash = Flash.OFF;
	/**
	 * Forces the flash color to red; set by tap handlers when a setting is already at its limit
	 * and cleared when the flash ends.
	 */
	private boolean mFlashError = false;
	
	/**
	 * Location of the first double tap, replayed when a following tap turns the gesture into a
	 * triple tap.
	 */
	private int mDoubleTapLocX = 0;
	private int mDoubleTapLocY = 0;

	/**
	 * onSingleTapUp stamps mTimeOfLastTapUp and onDown measures the gap to it; a gap below the
	 * platform double-tap timeout marks the new touch as a quick follow-up tap.
	 */
	private long mTimeOfLastTapUp = 0;
	private long mTimeOfLastDoubleTap = 0;
	private long mTapUpToTapDownTime = 0;
	private boolean mLastTapUpToTapDownWasShort = false;
	/**
	 * Gesture flags, all cleared by ACTION_UP in dispatchTouchEvent; while any of the three
	 * long-press flags is set, ACTION_MOVE events are handed to trackLongPressDrag.
	 */
	private boolean mDoubleTapReceived = false;
	private boolean mTripleTapReceived = false;
	private boolean mLongPressReceived = false;
	private boolean mDoubleTapLongPressReceived = false;
	private boolean mTripleTapLongPressReceived = false;
	
	/**
	 * Width in pixels of the level meter strip along the right edge (the left edge in the
	 * upside-down layout).
	 */
	private int mMeterWidth = 50;

	/**
	 * Set to the full view height by setup; drawLevelMeter scales the bar against it.
	 */
	private int mMeterHeight = 0;
	/**
	 * Height shared by the integrated-spectra, waveform and spectrum panels, computed in setup.
	 */
	private int mSubviewHeight = 0;
	/**
	 * Displayed spectrogram height from setup; 0 when the spectrogram is hidden, and
	 * setNextDrawMode(PAUSED) may enlarge it to a whole multiple of itself.
	 */
	private int mSpectrogramHeight = 0;
	/**
	 * Playback marker x relative to the first spectrogram panel. The value -999999 asks
	 * drawSpectrogramPlayback to recompute it from the playback position.
	 */
	private int mPlaybackMarkerPos = 0;

	/**
	 * Which selection end a long-press drag has grabbed: -1 none yet, 0 the start, 1 the end.
	 */
	private int mSelectionDragEnd = -1;
	
	/**
	 * Paint shared by most draw methods; each sets the color, stroke and style it needs, and
	 * several restore defaults afterwards. It is created in the attribute-set constructor.
	 */
	private Paint mPaint = null;
	/**
	 * mPts holds one x,y pair per waveform pixel and mLinePts holds the segments joining
	 * neighbours, four floats each: for width 100 that is 200 floats and (100-1)*4 = 396 floats,
	 * which matches 200*2-4.
	 */
	private float[] mPts = null;
	private float[] mLinePts = null;
	
	/**
	 * Axis-line pixel offsets, with -1 meaning that entry is skipped, and the frequencies that
	 * label them; the Lines and Freqs arrays run in parallel.
	 */
	private int[] mSpectrumFreqAxisLines = null;
	private float[] mSpectrumFreqAxisFreqs = null;
	private int[] mSpectrogramFreqAxisLines = null;
	private float[] mSpectrogramFreqAxisFreqs = null;
	
	/**
	 * Fixed 10 px progress bar along the top edge (bottom when upside-down), not scaled by
	 * density.
	 */
	private final int mProgressBarHeight = 10;
	/**
	 * Drawn regions in view coordinates, all set in setup. The tap bounds copy the message bounds
	 * but stretch to the screen edge, so taps on the progress bar above a message also toggle it.
	 */
	private Rect mTooSlowMsgBounds = new Rect(0, 0, 0, 0);
	private Rect mTooSlowMsgTapBounds = new Rect(0, 0, 0, 0);
	private Rect mRecordingTimeMsgBounds = new Rect(0, 0, 0, 0);
	private Rect mRecordingTimeMsgTapBounds = new Rect(0, 0, 0, 0);
	private Rect mMeterBounds = new Rect(0, 0, 0, 0);
	private Rect mBeatsBounds = new Rect(0, 0, 0, 0);
	private Rect mIntegratedSpectraBounds = new Rect(0, 0, 0, 0);
	private Rect mWaveformBounds = new Rect(0, 0, 0, 0);
	private Rect mSpectrumBounds = new Rect(0, 0, 0, 0);
	private Rect mSpectrogramBounds = new Rect(0, 0, 0, 0);
	private Rect mProgressBarBounds = new Rect(0, 0, 0, 0);

	/**
	 * Three rows, one per frequency window returned by getBeatRates, each a 100-entry ring buffer
	 * written at mBeatRateHistoryPos.
	 */
	private double[][] mBeatRateHistory = new double[3][100];
	private int mBeatRateHistoryPos = 0;
	/**
	 * Smoothed dial ranges in beats per second that persist between frames so the scale can only
	 * change gradually; 0 means the next draw takes the new range as is.
	 */
	private float mDialRangeInBeatsPerSec = 0.0f;
	private float mRadialDialRangeInBeatsPerSec = 0.0f;
	
	/**
	 * Number of stacked spectrogram panels drawn when paused or playing back, computed in
	 * setNumPanelsToDraw.
	 */
	private int mNumPanelsToDraw = 0;
	// 2 = splash complete
	private int mShowSplashScreen = 0;
	
	/**
	 * Message widths are measured once from template strings in the constructor and fix the size
	 * of the message boxes and bitmaps.
	 */
	private float mTooSlowMsgWidth = 0;
	private String mTooSlowMsg = "";
	private int mTooSlowMsgColor = Color.BLACK;
	
	private float mRecordingTimeMsgWidth = 0;
	private String mRecordingTimeMsg = "";
	private int mRecordingTimeMsgColor = Color.BLACK;
	
	/**
	 * Set by eraseView and consumed by the next onDraw, which clears the canvas to white once.
	 */
	private boolean mEraseView = false;
	
	/**
	 * Pairs a Bitmap with a Canvas drawing into it. The default RGB_565 config has no alpha
	 * channel, which is why the frequency-axis label bitmap that needs transparency passes
	 * ARGB_4444.
	 */
	public static class BitmapCanvas
	{
		Bitmap mBM = null;
		Canvas mCV = null;
		
		public BitmapCanvas(int w, int h)
		{
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565));
		}
		
		public BitmapCanvas(int w, int h, Bitmap.Config config)
		{
			mCV = new Canvas(mBM = Bitmap.createBitmap(w, h, config));
		}
		
		/**
		 * Both accessors return -1 when no canvas exists.
		 */
		public int width()
		{
			return (mCV != null)? mCV.getWidth(): -1;
		}
		
		public int height()
		{
			return (mCV != null)? mCV.getHeight(): -1;
		}
	};
	
	/**
	 * Enables gesture detection and touch flags; the attribute-set constructor also registers the
	 * double-tap callbacks and creates the paint and message bitmaps.
	 */
	public MainView(Context context)
	{
		super(context);
		
		mLogger.v(1, "ctor 1", " ");
    	
    	// Long press is enabled so onLongPress can start the selection drags handled in
    	// trackLongPressDrag.
    	mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);

        // Focusable, clickable and long-clickable so the view receives the full touch sequence the
        // gesture detector needs.
        setFocusable(true);
        setFocusableInTouchMode(true);
        
    	setClickable(true);
    	setLongClickable(true);

		Logger.indent(-1);
	}
	
    /**
     * Layout-inflation constructor. Besides gesture setup it creates the shared paint and sizes
     * the two message bitmaps from the current UI scale.
     */
    public MainView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);

    	mLogger.v(1, "ctor 2", " ");
    	
    	mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);
    	// Without this listener onSingleTapConfirmed, onDoubleTap and onDoubleTapEvent would never
    	// be called.
    	mGestureDetector.setOnDoubleTapListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
    	setClickable(true);
    	setLongClickable(true);
    	
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.DEFAULT);

        // Text size grows with mUIScalar: scalar 1 keeps the base size and scalar 3 doubles it.
        mPaint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f));
        // Digits in the template stand for the widest expected message, so real messages of that
        // shape fit the measured width.
        mTooSlowMsgWidth = mPaint.measureText("0.00x, 00/00");
    	// Bitmap is the text width or height plus 2 px of padding on each side;
    	// drawSlowProcessingWarning draws its baseline at 2 + text size.
    	mProcessingRateFactorCv = new BitmapCanvas(2+(int)mTooSlowMsgWidth+2, 2+(int)(MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f)+2.0f));

        mRecordingTimeMsgWidth = mPaint.measureText("000.0s/000.0s");
    	mRecordingTimeCv = new BitmapCanvas(2+(int)mRecordingTimeMsgWidth+2, 2+(int)(MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f)+2.0f));
    	
		Logger.indent(-1);
	}
	
    public void setOwner(MainActivity owner){mOwner = owner;}
    public void setRecording(Recording recording){mRecording = recording;}

	/**
	 * Ignores zero sizes. Otherwise it clears the screen, redoes the layout, re-applies the
	 * current draw mode and resizes the waveform plotting buffer to the new width.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		mLogger.v(1, "onSizeChanged", mInitPhase+":    "+oldw+" "+oldh+"  ,  "+w+" "+h);
    	super.onSizeChanged(w, h, oldw, oldh);

    	if (w == 0 || h == 0)
    	{
    		Logger.indent(-1);
    		return;
    	}

        eraseView();
        
        // The non-spectrogram panels get reserved space only while recording; see
        // includeNonSpecViews in setup.
        boolean currentlyRecording = (mOwner.getState() == MainActivity.State.RECORDING_FOREVER
        		|| mOwner.getState() == MainActivity.State.RECORDING_TO_END);
        setup(currentlyRecording);
        // Re-applying the mode repeats its side effects: PAUSED re-anchors the spectrogram and
        // collapses the other panels, and RECORDING runs setup again and restarts the redraw
        // timer.
        setNextDrawMode(mNextDrawMode);

        // Must follow setup, which has just computed the waveform width used here.
        if (mRecording != null)
        	mRecording.remakeBufferForPlotting(getWaveformWidth());

        Logger.indent(-1);
	}

    /**
     * Takes the size from each MeasureSpec regardless of its mode, so the view fills whatever it
     * is offered; the suggested minimums are only logged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int wMin = getSuggestedMinimumWidth();
        int hMin = getSuggestedMinimumHeight();
        mLogger.v(1, "onMeasure", ""+widthMeasureSpec+" "+heightMeasureSpec+"    "+wMin+" "+hMin+"    "+w+" "+h);

        setMeasuredDimension(w, h);
        
        Logger.indent(-1);
    }

	/**
	 * Drawing order matters: a pending erase clears first, an active flash or the splash screen
	 * can end the pass early, and only then are the panels for the current mode drawn.
	 */
	@Override
    protected void onDraw(Canvas canvas)
    {
		try
		{
	    	Rect clipBounds = canvas.getClipBounds();
	    	
	    	// Clears the whole canvas once and resets the flag, so only the frame after eraseView
	    	// starts from white.
	    	if (mEraseView)
	    	{
	    		canvas.drawColor(Color.WHITE);
		    	mEraseView = false;
	    	}

			// drawFlash returns true while a flash stage is still showing; returning here keeps
			// the solid flash color from being drawn over.
			if (mFlash != Flash.OFF)
				if (drawFlash(canvas))
					return;

			// State 1 is drawn and moved to 2; state 2 keeps redrawing the splash until
			// hideSplashScreen sets 0.
			if (mShowSplashScreen != 0)
			{
				if (mShowSplashScreen == 1)
				{
					drawSplashScreen(canvas);
					mShowSplashScreen = 2;
					return;
				}
				else if (mShowSplashScreen == 2)
				{
					drawSplashScreen(canvas);
					return;
				}
			}

	    	// Panels draw in a fixed order, so the meter and the message overlays painted last end
	    	// up on top.
	    	if (mNextDrawMode == NextDrawMode.RECORDING)
	    	{
	    		// With beats, integrated spectra, waveform and spectrum all hidden but the meter
	    		// shown, the canvas is cleared to white first; each of those four panels otherwise
	    		// paints its own white background.
	    		if (PreferencesActivity.mShowBeats == 0 && PreferencesActivity.mShowIntegratedSpectra == 0 && PreferencesActivity.mShowWaveform == 0 && PreferencesActivity.mShowSpectrum == 0 && PreferencesActivity.mShowMeter != 0)
	    			canvas.drawColor(Color.WHITE);
	    		
	    		if (PreferencesActivity.mShowBeats != 0)
	    			drawBeats(canvas);
	    		if (PreferencesActivity.mShowIntegratedSpectra != 0)
	    			drawIntegratedSpectra(canvas);
	    		if (PreferencesActivity.mShowWaveform != 0)
	    			drawWaveform(canvas);
	    		if (PreferencesActivity.mShowSpectrum != 0)
	    			drawSpectrum(canvas);
	    		if (PreferencesActivity.mShowSpectrogram != 0)
	    			drawSpectrogramRecording(canvas);
	    		if (PreferencesActivity.mShowMeter != 0)
	    			drawLevelMeter(canvas);
	    		// The processing-rate warning, the recording time and the buffer-fill bar are only
	    		// drawn while the spectrogram is shown, and each toggle is static so it survives
	    		// view recreation.
	    		if (PreferencesActivity.mShowSpectrogram != 0)
	    		{
		    		if (mShowSlowMsg)
		    			drawSlowProcessingWarning(canvas);
		    		if (mShowRecordingTimeMsg)
		    		{
		    			drawRecordingTime(canvas);
		    			drawFractionRecordingFilledProgressBar(canvas);
		    		}
	    		}
	    	}
	    	else if (mNextDrawMode == NextDrawMode.PLAYBACK)
	    	{
	    		// During playback only the spectrogram and the calculation progress bar are drawn;
	    		// the bar is skipped when the dirty region misses it.
	    		if (PreferencesActivity.mShowSpectrogram != 0)
	    		{
	    			drawSpectrogramPlayback(canvas);
	    			
			        if (Rect.intersects(clipBounds, mProgressBarBounds))
			        	drawFractionSpectrogramCalculatedProgressBar(canvas);
	    		}
	    	}
	    	else if (mNextDrawMode == NextDrawMode.PAUSED)
	    	{
	    		// Paused frames clear just the clip area to white and repaint only the regions
	    		// that intersect it.
	    		mPaint.setColor(Color.WHITE);
	        
	            canvas.drawRect(clipBounds, mPaint);
	    		
	            // -999999 tells the panel code to place the marker from the current playback
	            // position.
	            if (PreferencesActivity.mShowSpectrogram != 0 && Rect.intersects(clipBounds, mSpectrogramBounds))
	    			drawSpectrogramPaused(canvas, -999999);
	        	
	            if (Rect.intersects(clipBounds, mProgressBarBounds))
	            	drawFractionSpectrogramCalculatedProgressBar(canvas);
	    	}
		}
		catch (Exception e)
		{
			// Any exception thrown while drawing is passed to dumpException instead of propagating
			// out of onDraw.
			MainActivity.dumpException(e);
		}
    }

	/**
	 * Starts at FLASH3, so the next draws show one colored frame and then one white frame before
	 * normal drawing resumes; the caller must trigger the first redraw.
	 */
	public void flash()
    {
    	mFlash = Flash.FLASH3;
    }
    
    // Advances the estimated draw position by the elapsed time and reports whether it moved to a new spectrum column.
    private boolean hasSpectrogramAdvancedAtInvalidateTime()
    {
		// Returns false while there is no recording or spectrogram, so invalidateCarefully(Rect)
		// skips the repaint while recording.
		if (mRecording == null)
			return false;
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if (spectrogram == null)
			return false;
	    int recordingPos = spectrogram.getNextSpectrumPos();
	    long currTimeMS = System.currentTimeMillis();
	    if (mTimeOfLastDrawMS == 0)
	    	mTimeOfLastDrawMS = currTimeMS;
	    long timeSinceLastDrawMS = currTimeMS-mTimeOfLastDrawMS;
	    // Converts elapsed milliseconds into spectra: at 100 per second each spectrum lasts 10 ms,
	    // so 35 ms since the last draw adds 3.5 columns.
	    double numHalfTransformsTranspired = timeSinceLastDrawMS/(1000.0/mHalfTransformsPerSec);

        int prevSpectrumDrawPos = (int)Math.round(mNextSpectrumDrawPosAtInvalidateTime);
	    mNextSpectrumDrawPosAtInvalidateTime += numHalfTransformsTranspired;
	    // Pulls the estimate back by whole columns until it is no more than half a column past the
	    // real recording position, e.g. recordingPos 40 and estimate 42.2 end at 40.2.
	    while (mNextSpectrumDrawPosAtInvalidateTime > recordingPos+0.5)
    		mNextSpectrumDrawPosAtInvalidateTime -= 1.0;
        int nextSpectrumDrawPos = (int)Math.round(mNextSpectrumDrawPosAtInvalidateTime);
        // A change in the rounded column means a new spectrum column is due on screen.
        return (nextSpectrumDrawPos != prevSpectrumDrawPos);
    }
    
    /**
     * Every draw mode repaints the whole view here; only the Rect overload treats recording
     * differently.
     */
    public void invalidateCarefully()
    {
    	if (mNextDrawMode == NextDrawMode.RECORDING)
    	{
    		invalidate();
    	}
    	else if (mNextDrawMode == NextDrawMode.PLAYBACK)
		{
    		invalidate();
		}
		else if (mNextDrawMode == NextDrawMode.PAUSED)
		{
			invalidate();
		}
    	else
    	{
    		invalidate();
    	}
    }

    /**
     * While recording, the dirty rectangle is repainted only when the estimated column has
     * advanced, which limits redraws to the rate at which spectra arrive; other modes always
     * repaint.
     */
    public void invalidateCarefully(Rect dirtyRect)
    {
    	if (mNextDrawMode == NextDrawMode.RECORDING)
    	{
			if (hasSpectrogramAdvancedAtInvalidateTime())
				invalidate(dirtyRect);
    	}
    	else if (mNextDrawMode == NextDrawMode.PLAYBACK)
		{
    		invalidate(dirtyRect);
		}
		else if (mNextDrawMode == NextDrawMode.PAUSED)
		{
			invalidate(dirtyRect);
		}
    	else
    	{
    		invalidate(dirtyRect);
    	}
    }
    
    /**
     * Sets the flag that onDraw consumes and requests a full redraw.
     */
    public void eraseView()
    {
    	mEraseView = true;
    	invalidateCarefully();
    }
    
    /**
     * Width of the widest expected label, measured from a fixed template, plus 2 px of padding on
     * each side.
     */
    private int determineFrequencyAxisLabelWidth(float textSize)
    {
        Paint markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setTextSize(textSize);
        
        int maxTextWidth = Math.round(markerPaint.measureText("00.0kHz"));
        
        return 2+maxTextWidth+2;
    }

	/**
	 * Renders one label per frequency line into a bitmap as tall as the spectrogram. It reads
	 * mSpectrogramFreqAxisLines without a null check, so setupAxisMarkings fills that array before
	 * calling it.
	 */
	private void setupFreqAxisLabel() {
		mFreqAxisLabelCv = null;
		if (PreferencesActivity.mShowSpectrogram == 0) {
			return;
		}
		try {
			Spectrogram.ColorScheme colorScheme = Spectrogram.generateSpectrogramPalette();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Labels use the same UI scale factor (0.5 + mUIScalar/2) as the width measured just
			// below.
			paint.setTextSize(FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f));
			final int labelWidth = determineFrequencyAxisLabelWidth(FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f));
			mFreqAxisLabelCv = new BitmapCanvas(labelWidth, mSpectrogramBounds.height(), Config.ARGB_4444);
			mFreqAxisLabelCv.mCV.drawColor(Color.TRANSPARENT);
			for (int i=0; i < mSpectrogramFreqAxisLines.length; ++i) {
				if (mSpectrogramFreqAxisLines[i] != -1) {
					// Line offsets count up from the spectrogram bottom, so the y position is
					// height minus offset, shifted down by half the text size minus 1 to center
					// the text on the line: height 200, offset 50 and text size 16 give 200-50+8-1
					// = 157.
					final float markPos = mSpectrogramHeight - mSpectrogramFreqAxisLines[i] + FREQ_AXIS_LABEL_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.f+0.5f) / 2.f - 1.f;

					final float frequencyHz = mSpectrogramFreqAxisFreqs[i];
					String frequencyStr;
					// Values of 1000 Hz and above are divided by 1000 and shown in kHz; the last
					// d2s argument is 0 for 100 to 999 Hz and 1 in every other range.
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

					// A strip in palette color 0 goes behind each label and the text uses color
					// 255, so labels stay legible on top of spectrogram pixels.
					paint.setColor(colorScheme.mPaints[0].getColor());
					Rect r = new Rect();
					paint.getTextBounds(frequencyStr, 0, frequencyStr.length(), r);
					// The strip spans the full label width and the text's vertical bounds moved to
					// the baseline at markPos, with 1 px of extra height.
					r.left = 0;
					r.right = labelWidth;
					r.top   += markPos-1.f;//Expand vertically
					r.bottom+= markPos+1.f;//Expand
					mFreqAxisLabelCv.mCV.drawRect(r, paint);

					paint.setColor(colorScheme.mPaints[255].getColor());
					// Text is right-aligned 2 px from the bitmap's right edge.
					mFreqAxisLabelCv.mCV.drawText(frequencyStr, labelWidth-2-strWidth, markPos, paint);
				}
			}

			// The upside-down layout copies the labels into a new bitmap rotated 180 degrees about
			// its center, which also moves them to the opposite edge.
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

	/**
	 * Builds a horizontal color bar of the spectrogram palette with dB labels; it exists only for
	 * the two dB spectrum types while the spectrogram is shown.
	 */
	public void setupIntensityLegend() {
		mIntensityLegendCv = null;
		if (PreferencesActivity.mShowSpectrogram == 0 ||
				(PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB && PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)) {
			return;
		}
		try {
			final int viewWidth = getWidth();

			Spectrogram.ColorScheme colorScheme = Spectrogram.generateSpectrogramPalette();
			// Legend height is INTENSITY_LEGEND_TEXT_SIZE*(0.65*mUIScalar + 0.35) + 1, e.g. 14 px
			// text at scalar 1 gives 15 px.
			mIntensityLegendCv = new BitmapCanvas(viewWidth, (int)(INTENSITY_LEGEND_TEXT_SIZE * (PreferencesActivity.mUIScalar*0.65f+0.35f) + 1));
			mIntensityLegendCv.mCV.drawColor(Color.WHITE);
			for (int i=0; i < mIntensityLegendCv.width(); ++i) {
				// Maps each pixel column to a palette index; the clamp stops rounding from
				// reaching 256, e.g. width 512 and i 511 give 511*0.5 = 255.5, which rounds to 256
				// and is clamped to 255.
				int colorIdx = Math.round(i * (256 / (float)mIntensityLegendCv.width()));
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

			// Five labels at palette indices 255, 192, 128, 64 and 0 across the bar. With
			// mMaxMaxDB 120 and mMaxDB 80 they read -40dB at the right edge, then -60dB, -80dB and
			// -100dB at 75%, 50% and 25% of the width, and -120dB at the left edge.
			dB = PreferencesActivity.mMaxMaxDB - PreferencesActivity.mMaxDB;
			// The minus sign is left out when the offset is zero, giving "0dB" instead of "-0dB".
			dBStr = (dB != 0 ? "-" : "") + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = 255;
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			// Text color follows the brightness of the palette color under it: an HSV value below
			// 0.5 gets white text, otherwise black.
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			// Baseline is the text size minus a small shift equal to the UI scale factor, which
			// keeps the glyphs inside the short legend strip.
			mIntensityLegendCv.mCV.drawText(dBStr, mIntensityLegendCv.width()-strWidth-1, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.25f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = 192;
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, Math.round(mIntensityLegendCv.width()*0.75f)-strWidth/2, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.5f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = 128;
			paint.setColor(colorScheme.mPaints[colorIdx].getColor());
			Color.colorToHSV(paint.getColor(), hsv);
			paint.setColor((hsv[2]<0.5 ? Color.WHITE : Color.BLACK));
			mIntensityLegendCv.mCV.drawText(dBStr, Math.round(mIntensityLegendCv.width()*0.5f)-strWidth/2, textSize-centerYshift, paint);

			dB = Math.round(PreferencesActivity.mMaxDB*0.75f) + (PreferencesActivity.mMaxMaxDB-PreferencesActivity.mMaxDB);
			dBStr = "-" + dB + "dB";
			strWidth = paint.measureText(dBStr);
			colorIdx = 64;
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

	/**
	 * Computes the pixel positions of frequency marks for both the spectrum and the spectrogram,
	 * then rebuilds the label and legend bitmaps; must run after setup has set the bounds and
	 * spectrogram height.
	 */
	public void setupAxisMarkings() {
		if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE ||
				PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER ||
				PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
			// For octave-band types the preference is divided by 1000 and used as a band stride,
			// marking every spacing-th primary band.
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
					// The offset makes the stride pass through the base octave frequency: with
					// spacing 3 and the base at index 4, offset 1 marks indices 1, 4, 7 and so on.
					// If the base is never found the offset stays 0.
					offset = i%spacing;
					break;
				}
			}
			mSpectrumFreqAxisLines = new int[numPrimaries];
			mSpectrumFreqAxisFreqs = new float[numPrimaries];
			for (i=0; i < numPrimaries; ++i) {
				if ((i-offset)%spacing != 0) {
					mSpectrumFreqAxisLines[i] = -1;
					continue;
				}
				final int band = (int) octaveBandPrimaries.get(i)[0];
				final float bandCenterFreq = octaveBandPrimaries.get(i)[1];
				mSpectrumFreqAxisFreqs[i] = bandCenterFreq;
				// Marks sit at the center of the band's bar, e.g. band 5 with 10 px bars is at
				// 5*10 + 5 = 55.
				final int line = Math.round(band * barWidth + barHalfWidth);
				mSpectrumFreqAxisLines[i] = line;
			}

			// Spectrogram rows are split evenly among the bins, so a mark is centered on its bin's
			// row band, counted up from the bottom.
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

			setupFreqAxisLabel();
		}
		else {
			// For linear spectra the mark count is how many whole spacings fit below Nyquist:
			// sample rate 44100 and spacing 5000 give 22050/5000 = 4 marks at 5, 10, 15 and 20
			// kHz.
			final float nyquistFreq = mRecording.getRecordingDesc().mSampleRate / 2.f;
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
					// Frequency becomes a bin index and then pixels: 512 bins over 22050 Hz are
					// 43.07 Hz each, and 1024 px give bars 2 px wide, so 5000 Hz lands at about
					// 116.1*2 = 232 px.
					final int line = Math.round(frequency / binBandWidth * barWidth);
					mSpectrumFreqAxisLines[i] = line;
				}
				// The spectrogram spreads Nyquist over its pixel height instead: with 256 rows
				// each row covers 86.13 Hz, so 5000 Hz lands at row 58 from the bottom.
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

		// The intensity legend is rebuilt on every path, including when there are no frequency
		// marks.
		setupIntensityLegend();
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Main class functions

	public void setup(boolean includeNonSpecViews) {
		// Lays out every region from the current view size and the preference flags; a zero size
		// returns before anything changes. includeNonSpecViews controls whether the spectrogram
		// leaves room for the waveform and spectrum.
		int scrWidth = getWidth();
		//0 on the first call, during constructor
		int scrHeight = getHeight();
		mLogger.v(1, "setup", scrWidth+" "+scrHeight);
		if (scrWidth==0 || scrHeight==0) {
		    Logger.indent(-1);
		    return;
		}

		try {
	        // A new layout starts the beat history from zeros, so rates from an earlier session do
	        // not enter the running means.
	        for (int i=0; i<mBeatRateHistory.length; ++i)
	            for (int j=0; j<mBeatRateHistory[i].length; ++j)
	                mBeatRateHistory[i][j] = 0;
	
	        // Rotates the message bitmap 180 degrees about its own center and moves it to the
	        // bottom-right corner just above the progress bar; the recording-time matrix below
	        // does the same at the bottom-left corner.
	        mProcessingRateFactorMatrix.setRotate(180,  (mTooSlowMsgWidth + 4) / 2.0f,  (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) / 2.0f);
			mProcessingRateFactorMatrix.postTranslate(scrWidth - (mTooSlowMsgWidth + 4), scrHeight - (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) - mProgressBarHeight);
	
			mRecordingTimeMatrix.setRotate(180, (mRecordingTimeMsgWidth + 4) / 2.0f, (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4) / 2.0f);
			mRecordingTimeMatrix.postTranslate(0, scrHeight - mProgressBarHeight - (MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
	
			// Right-side-up layout: the progress bar spans the top edge, the processing-rate
			// message sits below it at the left and the recording time at the right.
			mProgressBarBounds.set(0, 0,  scrWidth, mProgressBarHeight);
			mTooSlowMsgBounds.set(0, mProgressBarHeight, Math.round(mTooSlowMsgWidth + 4), (int)(mProgressBarHeight + MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			
			mTooSlowMsgTapBounds.set(mTooSlowMsgBounds);
			// Tap bounds reach y = 0, so a tap on the bar directly above a message also toggles
			// that message.
			mTooSlowMsgTapBounds.top = 0;
			mRecordingTimeMsgBounds.set(scrWidth - Math.round(mRecordingTimeMsgWidth + 4), mProgressBarHeight, scrWidth, (int)(mProgressBarHeight + MAINVIEW_MSG_TEXT_SIZE * (PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			mRecordingTimeMsgTapBounds.set(mRecordingTimeMsgBounds);
			mRecordingTimeMsgTapBounds.top = 0;
			
			// The meter covers the full height at the right edge; the upside-down block below
			// mirrors it to the left.
			mMeterHeight = scrHeight;
			mMeterBounds.set(scrWidth - mMeterWidth, 0, scrWidth, mMeterHeight);
	
			mTimeOfLastBlankSpectrogramToast = (int)Math.round(-5 / mRecording.getHalfTransformDurationSecs());  // Wait 5 seconds after (re)start to warn about blank spectrogram
			mNeedToShowBlackSpectrogramToast = true;
	
			// Spectrogram height is 0 when hidden, the full view without an owner, and otherwise
			// the height Spectrogram chooses for the bin count within the allowed maximum.
			if (PreferencesActivity.mShowSpectrogram == 0) {
				mSpectrogramHeight = 0;
			}
			else {
	            if (mOwner == null)
	            	mSpectrogramHeight = scrHeight;
	    		else {
				    final int numSpecBins = mRecording.getNumSpectrogramBins();
					// While recording, determineMaxSpectrogramHeight reserves 50 px each for the
					// waveform and spectrum if shown; otherwise the whole view height is allowed.
					final int maxSpecHeight = includeNonSpecViews ? determineMaxSpectrogramHeight(scrHeight, numSpecBins) : scrHeight;
		 			mSpectrogramHeight = Spectrogram.determineDisplayedSpectrogramHeight(numSpecBins, maxSpecHeight);
	    		}
			}
	
			// Beats add only to the view count; the other three panels also count as subviews that
			// share mSubviewHeight.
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
			// With beats plus n other panels, the divisor becomes 2n, so the beats panel gets as
			// much height as all the others together: beats, waveform and spectrum give 4 parts,
			// two for the subviews and the remaining two for beats.
			if (PreferencesActivity.mShowBeats != 0 && numViewsToShow>1)      {
				numViewsToShow = 2 * (numViewsToShow - 1);
			}
			else {}
			// Height taken by the spectrogram, plus the legend strip when axes are marked. The
			// cast truncates the scale factor, so mUIScalar 2 (factor 1.5) reserves the same strip
			// as scalar 1.
			infoTextSubtraction = (PreferencesActivity.mMarkAxes == 0) ?
									(mSpectrogramHeight) : (mSpectrogramHeight + (INTENSITY_LEGEND_TEXT_SIZE * (int)(PreferencesActivity.mUIScalar/2.0f + 0.5f) + 4));
			// Remaining height is split evenly with integer division, e.g. (800 - 200) / 4 = 150
			// per part.
			mSubviewHeight = (numViewsToShow>0) ? ((scrHeight - infoTextSubtraction)/numViewsToShow) : 0;
			int subviewHeightSquish = mSubviewHeight * numSubviews;
			int beatsSubviewHeight = (PreferencesActivity.mShowBeats != 0) ? (scrHeight - infoTextSubtraction - subviewHeightSquish) : 0;
			// The beats panel never gets less than half the view; when it is raised to 50%, the
			// subviews share what is left, e.g. view 800 and spectrogram 200 leave (800-200-400)/2
			// = 100 each for two subviews.
			if (PreferencesActivity.mShowBeats != 0 && beatsSubviewHeight < (scrHeight*0.5f)) {  // Set a 50% minimum height for the beat meters
				beatsSubviewHeight = (int)(scrHeight*0.5f);
				mSubviewHeight = (numSubviews>0) ? ((scrHeight - infoTextSubtraction - beatsSubviewHeight)/numSubviews) : 0;
			}
	
			final int integratedSpectraSubtraction = 0;
			final int waveformSubtraction = 0;
			final int spectrumSubtraction = 0;
			final int spectrogramSubtraction = 0;
			final int maxTextWidth = 0;
			// With maxTextWidth 0 the spectrogram spans the full width whether or not axes are
			// marked.
			final int spectrogramWidth = (PreferencesActivity.mMarkAxes != 0) ? (scrWidth - maxTextWidth) : (scrWidth);
			// Regions stack upward from the bottom: spectrogram, spectrum, waveform, integrated
			// spectra, beats. A hidden panel gets zero height at the top of the one below it.
			mSpectrogramBounds.set(scrWidth - spectrogramWidth, scrHeight - mSpectrogramHeight, scrWidth, scrHeight);
			if (PreferencesActivity.mShowSpectrum != 0) {
				mSpectrumBounds.set(0, mSpectrogramBounds.top - spectrogramSubtraction - mSubviewHeight, scrWidth, mSpectrogramBounds.top - spectrogramSubtraction);
			}
			else
				mSpectrumBounds.set(0, mSpectrogramBounds.top - spectrogramSubtraction, scrWidth, mSpectrogramBounds.top - spectrogramSubtraction);
			if (PreferencesActivity.mMarkAxes != 0) {
				// Marked axes shift the spectrum up by the legend strip height, leaving the strip
				// between spectrum and spectrogram free for the intensity legend.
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
	
			// The topmost visible panel is stretched to y = 0 so the remainder from integer
			// division is not left blank.
			if (PreferencesActivity.mShowBeats != 0)
				mBeatsBounds.top = 0;
			else if (PreferencesActivity.mShowIntegratedSpectra != 0)
				mIntegratedSpectraBounds.top = 0;
			else if (PreferencesActivity.mShowWaveform != 0)
				mWaveformBounds.top = 0;
			else if (PreferencesActivity.mShowSpectrum != 0)
				mSpectrumBounds.top = 0;
			// Clamps each region to the screen and turns inverted rectangles into empty ones at
			// their top edge.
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
	
			// Point buffers depend on the waveform width just computed, so they are rebuilt on
			// every layout.
			mPts = new float[getWaveformWidth()*2];
			mLinePts = new float[mPts.length*2-4];
	
			// The upside-down layout mirrors the rectangles: the progress bar and messages move to
			// the bottom, panels flip top to bottom, and the meter and spectrum also flip left to
			// right. The spectrogram only flips vertically.
			if (PreferencesActivity.mUseUpsideDownUI) {
				Rect bound;
				bound = mProgressBarBounds;
				bound.set(0, scrHeight-mProgressBarHeight, scrWidth, scrHeight);
				bound = mTooSlowMsgBounds;
				bound.set(scrWidth - mTooSlowMsgBounds.width(), scrHeight - mProgressBarHeight - mTooSlowMsgBounds.height(), scrWidth, scrHeight - mProgressBarHeight);
				bound = mTooSlowMsgTapBounds;
				bound.set(mTooSlowMsgBounds);
				bound.bottom = scrHeight;
				bound = mRecordingTimeMsgBounds;
				bound.set(0, scrHeight - mProgressBarHeight - mRecordingTimeMsgBounds.height(), mRecordingTimeMsgBounds.width(), scrHeight - mProgressBarHeight);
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
				bound = mIntegratedSpectraBounds;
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
	
			mLogger.v(0, "mBeatsBounds" , mBeatsBounds.top+" "+mBeatsBounds.bottom);
			mLogger.v(0, "mWaveformBounds" , mWaveformBounds.top+" "+mWaveformBounds.bottom);
			mLogger.v(0, "mSpectrumBounds" , mSpectrumBounds.top+" "+mSpectrumBounds.bottom);
			mLogger.v(0, "mSpectrogramBounds" , mSpectrogramBounds.top+" "+mSpectrogramBounds.bottom);
	
			// Axis marks depend on the bounds and spectrogram height computed above, so they are
			// rebuilt last.
			setupAxisMarkings();
		}
		catch (Exception e) {
	    	MainActivity.dumpException(e);
	    }

		// invalidate and requestLayout are posted to the UI thread, where the Android view system
		// requires them to run.
		if (mOwner != null)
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

	/**
	 * Replaces any running timer with one that lasts the whole recording duration and redraws at
	 * min(mMaxFrameRate, ceil(spectra per second)), e.g. 43.07 spectra per second and a 30 fps cap
	 * give a tick every round(1000/30) = 33 ms.
	 */
	private void startRecordingRedrawTimer() {
		if (mRecordingRedrawTimer != null) {
			mRecordingRedrawTimer.cancel();
		}
		mOwner.runOnUiThread(new Runnable() {
	        public void run() {
	        	double framerate = Math.min(PreferencesActivity.mMaxFrameRate, Math.ceil(mHalfTransformsPerSec));
	        	// Built inside runOnUiThread so its ticks arrive on the UI thread, where
	        	// invalidate may be called.
	        	mRecordingRedrawTimer = new CountDownTimer((long)(mRecording.getRecordingDurationSecs()*1000), Math.round(1000d / framerate)) {
	        		public void onTick(long millisUntilFinished) {
	        			invalidateCarefully();
	        		}
	
	        		public void onFinish() {
	        			mRecordingRedrawTimer = null;
	        		}
	        	}.start();
	        }
		});
	}

	/**
	 * Starts a new timer only once the previous one has finished or been stopped.
	 */
	public void keepRecordingRedrawTimerAlive() {
		if (mRecordingRedrawTimer == null)
			startRecordingRedrawTimer();
	}

	/**
	 * Safe to call when no timer runs; the field always ends up null.
	 */
	public void stopRecordingRedrawTimer() {
		if (mRecordingRedrawTimer != null)
			mRecordingRedrawTimer.cancel();
		mRecordingRedrawTimer = null;
	}

	/**
	 * Requests the splash and erases the view, so the next draw shows only the splash.
	 */
	public void showSplashScreen() {
		if (mShowSplashScreen != 1) {
			mShowSplashScreen = 1;
			eraseView();
		}
	}

	/**
	 * Any state but 0 is cleared; onDown calls this, so the first touch dismisses the splash.
	 */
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
	
			// Paused view shows only the spectrogram: the other panels collapse to an empty
			// rectangle at y = -1 that neither draws anything nor contains any touch.
			mWaveformBounds.top = mWaveformBounds.bottom = mSpectrumBounds.top = mSpectrumBounds.bottom = mIntegratedSpectraBounds.top = mIntegratedSpectraBounds.bottom = mBeatsBounds.top = mBeatsBounds.bottom = -1;
	
			// Compares the spectrum bin count with the view height to choose how to fill the space
			// with spectrogram panels.
			final int trueHeight = mRecording.getNumSpectrumBins();
			final int viewHeight = getHeight();
			if (trueHeight <= viewHeight) {
				if (mSpectrogramHeight > 0) {
					if (!PreferencesActivity.mUseUpsideDownUI) {  // Anchor the bottom of the spectrogram
						// Moves the top up by whole spectrogram heights while it stays on screen,
						// so the region holds whole panels: top 300 and height 128 step through
						// 172 and 44 to -84, leaving top 44.
						int accumHeight = mSpectrogramBounds.top;
						while (accumHeight >= 0)
							accumHeight -= mSpectrogramHeight;
						mSpectrogramBounds.top = accumHeight + mSpectrogramHeight;
					}
					else {  // Anchor the top of the spectrogram
						// The upside-down layout anchors the top and pushes the bottom down by
						// whole heights instead: bottom 128 in a 428 px view steps through 256 and
						// 384 to 512, leaving bottom 384.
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
					// Adds the original height while the total fits, then removes one step: 300 in
					// an 800 px view goes 600, 900, then back to 600. A height already above the
					// view ends at 0.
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
			// Panel count depends on the bounds just changed, so it is recomputed last.
			setNumPanelsToDraw();
		}
		else if (mNextDrawMode == NextDrawMode.RECORDING) {
			// Recording needs the full layout again, which also undoes the collapsed panels left
			// from PAUSED.
			setup(true);
	
			// Both column estimates and the draw clock restart, so the live spectrogram begins at
			// column 0.
			mNextSpectrumDrawPosAtInvalidateTime = 0;
			mNextSpectrumDrawPos = 0;
			mTimeOfLastDrawMS = 0;
	
			startRecordingRedrawTimer();
		}
	}

	/**
	 * Draws as many panels as fit vertically, but no more than the recorded spectra fill: bounds
	 * 1000x800 with 128 px panels fit 800/128 = 6, while 2500 spectra fill ceil(2500/1000) = 3, so
	 * 3 are drawn.
	 */
	public void setNumPanelsToDraw() {
		Spectrogram mySpectrogram = mRecording.getSpectrogram();
		if (mySpectrogram == null) {
			mNumPanelsToDraw = 0;
		}
		else {
			final int specHeight = mySpectrogram.getHeight();
			// Panels are never shorter than mMinSpectrogramHeight, even when the spectrogram
			// bitmap is.
			final int specDrawnHeight = Math.max(specHeight, PreferencesActivity.mMinSpectrogramHeight);
			final int bitmapWidth = mySpectrogram.getNumSpectra();
			final int dstWidth = mSpectrogramBounds.width();
			final int dstHeight = mSpectrogramBounds.height();
			// At least one panel, even when a panel is taller than the bounds.
			final int numPanelsOnScreen = Math.max((dstHeight / specDrawnHeight), 1);
			final int numPanelsOfRecordedData = (int)Math.ceil((double)bitmapWidth / (double)dstWidth);
			mNumPanelsToDraw = Math.min(numPanelsOnScreen, numPanelsOfRecordedData);
			mLogger.v(1, "setNumPanelsToDraw", mNumPanelsToDraw+" ");
			Logger.indent(-1);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/// Getters and Setters
	///////////////////////////////////////////////////////////////////////////

	public int getWaveformWidth()
	{
		// Hidden panels keep full width with zero height, so after setup this equals the view
		// width; it is 0 before the first layout.
		return mWaveformBounds.width();
	}

	public Rect getSpectrogramBounds()
	{
		// Returns the live rectangle, so changes made by a caller also change this view's layout.
		return mSpectrogramBounds;
	}

	public Rect getFractionSpectrogramCalculatedBounds()
	{
		return mProgressBarBounds;
	}

	public int getNumPanelsToDraw() { return mNumPanelsToDraw; }

	public boolean getShowSlowMsg() { return mShowSlowMsg; }
	public boolean getShowRecordingTimeMsg() { return mShowRecordingTimeMsg; }

	public boolean splashScreenIsShowing()
	{
		// True once the splash has been drawn at least once and not dismissed.
		return mShowSplashScreen==2;
	}

	public void setTooSlowMsg(String msg, int color)
	{
		// Stored only; the text appears on the next redraw.
		mTooSlowMsg = msg;
		mTooSlowMsgColor = color;
	}

	public void setRecordingTimeMsg(String msg, int color)
	{
		mRecordingTimeMsg = msg;
		mRecordingTimeMsgColor = color;
	}

	public void setHalfTransformsPerSec(double halfTransformPerSec)
	{
		// Also sets how often the recording redraw timer ticks the next time it starts.
		mHalfTransformsPerSec = halfTransformPerSec;
	}

	///////////////////////////////////////////////////////////////////////////
	/// Static layout helpers
	///////////////////////////////////////////////////////////////////////////

	public static int determineMaxSpectrogramHeight(int viewHeight, int numBins)
	{
		// Reserves 50 px for each of the waveform and spectrum that is shown, then caps at one
		// pixel row per bin: a view of 800 with both shown and 512 bins gives min(700, 512) = 512.
		int minWaveformHeight = PreferencesActivity.mShowWaveform != 0 ? 50 : 0;
		int minSpectrumHeight = PreferencesActivity.mShowSpectrum != 0 ? 50 : 0;
		int availableViewHeightForSpectrogram = viewHeight - minWaveformHeight - minSpectrumHeight;
		return Math.min(availableViewHeightForSpectrogram, numBins);
	}

	///////////////////////////////////////////////////////////////////////////
	/// Selection and playback position
	///////////////////////////////////////////////////////////////////////////

	public void select(int selectionStart, int selectionEnd)
	{
		// Does nothing without a spectrogram; otherwise stores the range and repaints only the
		// spectrogram region.
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if( spectrogram != null )
		{
			spectrogram.setSelection(selectionStart, selectionEnd);
			invalidateCarefully(mSpectrogramBounds);
		}
	}

	public void selectAll()
	{
		// Selects the trimmed range, i.e. the whole usable recording.
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if( spectrogram != null )
		{
			int[] trim = spectrogram.getTrim();
			select(trim[0], trim[1]);
		}
	}

	public void selectNone()
	{
		// -1,-1 is the empty selection; panel drawing only shades a selection whose end is greater
		// than its start.
		select(-1, -1);
	}

	/**
	 * Maps a touch to a spectrum column across the stacked panels and moves playback there.
	 */
	public void setPlayBackPosFromPixel(int x, int y)
	{
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if( spectrogram != null )
		{
			// Calculate the relative pixel pos (L/R U/D) of the pixel within the spectrogram panel on single screen
			int xL = x - mSpectrogramBounds.left;
			int xR = mSpectrogramBounds.right - x;
			int yT = y - mSpectrogramBounds.top;

			int spectrogramHeight = spectrogram.getHeight();
			int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
			// Drawn panel height uses the same minimum as the panel drawing code, so the touch
			// maps to the panel the user sees.
			int numPanelsOnScreen = mSpectrogramBounds.height() / spectrogramDrawnHeight;

			// Determine which panel is pointed at
			int panelId;
			// Panels are numbered from the top, or from the bottom in the upside-down layout.
			if( !PreferencesActivity.mUseUpsideDownUI )
				panelId = yT / spectrogramDrawnHeight;
			else
				panelId = numPanelsOnScreen - 1 - yT / spectrogramDrawnHeight;

			// Calculate the relative position (from left of the spectrogram) of the pixel pointed at in the spectrogram panel
			int panelWidth = mSpectrogramBounds.width();
			int scrollPos = spectrogram.getScrollPos();

			int newPlaybackPos;
			// Column equals panel index times panel width plus scroll plus offset into the panel,
			// measured from the right edge when upside-down: panel 1, width 1000, scroll 200 and
			// offset 50 give 1250.
			if( !PreferencesActivity.mUseUpsideDownUI )
				newPlaybackPos = panelId * panelWidth + scrollPos + xL;
			else
				newPlaybackPos = panelId * panelWidth + scrollPos + xR;

			// Scale that value by the number of spectrum bins
			newPlaybackPos *= mRecording.getNumSpectrumBins()-1;
			mOwner.getPlayback().movePosTo(newPlaybackPos);

			invalidateCarefully(mSpectrogramBounds);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/// Drawing
	///////////////////////////////////////////////////////////////////////////

	private void drawSplashScreen(Canvas canvas)
	{
		try
		{

			// Everything is drawn into a full-size off-screen bitmap first so it can be drawn
			// rotated 180 degrees in the upside-down layout.
			float screenDensityScale = getContext().getResources().getDisplayMetrics().density;
			Paint paint = mPaint;
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.SERIF);
			int width = getWidth();
			int height = getHeight();
			int halfWidth = width / 2;

			// Portrait puts "Lite" on its own line below the title
			boolean portrait = height >= width;

			// Render into a BitmapCanvas so the result can be flipped if UseUpsideDownUI==true
			BitmapCanvas bmcvTemp = new BitmapCanvas( width, height );
			// The off-screen bitmap is RGB_565 and starts white, so the splash fully covers the
			// view.
			bmcvTemp.mCV.drawColor(Color.WHITE);

			int lineVerticalPos;
			float titleTextSize, textSize, textWidth;
			String text;

			///////////////////////////////////////////////////////////////////////////
			/// Calculate spacings to prevent overlapping or going off-screen
			///////////////////////////////////////////////////////////////////////////

			paint.setColor(0xff880000);

			// Compute the text size of the title line
			text = "WildSpectra Mobile";
			if( !portrait )
				text += " Lite";
			// Title size starts at 36 px times density and shrinks by 10% until the title fits
			// within 10 px of the width; it always shrinks at least once, e.g. density 2 gives
			// 64.8 px first.
			titleTextSize = 36.0f*screenDensityScale;
			do
			{
				titleTextSize = (float)(titleTextSize * 0.9);
				paint.setTextSize(titleTextSize);
				textWidth = paint.measureText(text);
			}
			while( textWidth > width - 10 ); // shrink until the title fits the width

			// Measure the contact line
			text = "sam@author.example        http://author.example";
			// Checks whether the contact text at half the title size fits on one line, which
			// decides the layout below.
			textSize = titleTextSize * 0.5f;
			paint.setTextSize(textSize);
			textWidth = Math.round(paint.measureText(text));

			// Determine if both contacts fit on one line or each must be shown on its own line
			boolean contactsOnOneLine = textWidth < width - 10;

			// Vertical space needed by the title, version, author name and contact lines
			int titleRequiredVerticalSpace = Math.round((!contactsOnOneLine ? 0.5f * titleTextSize + 10.0f : 0.0f)
					+ (10.0f + ((!contactsOnOneLine ? 3 : 2) * (titleTextSize * 0.5f)
					+ (10.0f + ((portrait ? 10.0f + titleTextSize : 0.0f) + titleTextSize + 0.5f * titleTextSize))
					+ 10.0f + 0.5f * titleTextSize)));

			// PLEASE...
			int pleaRequiredVerticalSpace = Math.round((0.4f * titleTextSize + 5.0f) * 3.5f);

			// Compute line vertical pos of the "WildSpectra Mobile" line
			lineVerticalPos = height / 4;
			if( lineVerticalPos + titleRequiredVerticalSpace > height - pleaRequiredVerticalSpace )
				lineVerticalPos = height - pleaRequiredVerticalSpace - titleRequiredVerticalSpace;
			if( lineVerticalPos < textSize )
				lineVerticalPos = Math.round(textSize);

			///////////////////////////////////////////////////////////////////////////
			//	Draw title
			///////////////////////////////////////////////////////////////////////////

			// Draw "WildSpectra Mobile Lite"
			text = "WildSpectra Mobile";
			if( !portrait )
				text += " Lite";
			textSize = titleTextSize;
			paint.setTextSize(textSize);
			textWidth = paint.measureText(text);
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos, paint );

			if( portrait )
			{
				// Draw "Lite"
				text = "Lite";
				textWidth = Math.round( paint.measureText(text) );
				// The assignment inside the call moves the baseline down one line plus 10 px
				// before drawing.
				bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );
			}

			///////////////////////////////
			textSize = (float)(textSize * 0.5);
			paint.setTextSize(textSize);

			// Retrieve package version
			PackageManager pm = mOwner.getPackageManager();
			PackageInfo pi;
			text = " ";
			try
			{
				// Version text falls back to a single space if the package lookup fails.
				pi = pm.getPackageInfo(mOwner.getApplication().getPackageName(), 0);
				text = pi.versionName;
			}
			catch( Exception e )
			{
			}

			// Draw version name
			textWidth = Math.round( paint.measureText(text) );
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );

			///////////////////////////////

			// Draw author name
			text = "Sam Carter";
			textWidth = Math.round( paint.measureText(text) );
			// Leaves a gap of three text lines before this line when the contact text splits into
			// two lines, two otherwise, keeping the block height used in the space calculation.
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+(!contactsOnOneLine ? 3 : 2)*textSize, paint );

			///////////////////////////////
			if( contactsOnOneLine )
			{
				// Draw contact info on one line
				text = "sam@author.example        http://author.example";
				textWidth = Math.round( paint.measureText(text) );
				bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );
			}
			else
			{
				// Draw contact info on two lines
				text = "sam@author.example";
				textWidth = Math.round( paint.measureText(text) );
				bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );
				text = "http://author.example";
				textWidth = Math.round( paint.measureText(text) );
				bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );
			}

			///////////////////////////
			/// PLEASE... text
			///////////////////////////
			textSize = titleTextSize * 0.4f;
			paint.setTextSize(textSize);
			// PLEASE
			text = "PLEASE";
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			textWidth = Math.round( paint.measureText(text) );
			// The closing message is anchored from the bottom, 3.5 line heights above it, and each
			// following line moves down by the line height.
			lineVerticalPos = Math.round(height - (5.0f+textSize)*3.5f); // "Please..." text 1st line
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos, paint );
			// Read
			text = "Read the tutorial (extras menu) before attempting";
			paint.setTypeface(Typeface.DEFAULT);
			textWidth = Math.round( paint.measureText(text) );
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 5.0f+textSize, paint );
			// advanced commands or judging...
			text = "advanced commands or judging the app as a whole.";
			paint.setTypeface(Typeface.DEFAULT);
			textWidth = Math.round( paint.measureText(text) );
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 5.0f+textSize, paint );
			// Thank you.
			text = "Thank you.";
			paint.setTypeface(Typeface.DEFAULT);
			textWidth = Math.round( paint.measureText(text) );
			bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 5.0f+textSize, paint );

///////////////////////////////////////////////////////////////////////////
// Actually draw it to the MainView canvas
///////////////////////////////////////////////////////////////////////////

			if( !PreferencesActivity.mUseUpsideDownUI )
				canvas.drawBitmap(bmcvTemp.mBM, 0, 0, null);
			else // upside-down
			{
				// Rotates about the view center, so the whole splash appears upside down.
				Matrix mRotationMatrix = new Matrix();
				mRotationMatrix.setRotate( 180, width/2.0f, height/2.0f );
				canvas.drawBitmap(bmcvTemp.mBM, mRotationMatrix, null);
			}

			// Restore the paint settings used by the rest of MainView's drawing
			mPaint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			paint.setAntiAlias(false); // turn OFF for speed!

			mShowSplashScreen = 2; // splash is finished
		}
		catch ( OutOfMemoryError e )
        {
			mLogger.v(0, "drawSplashScreen", "OUT OF MEMORY");
        	mOwner.showToast( "Failed to draw splash screen due to out-of-memory error", true );
        }
	}

	private void drawSlowProcessingWarning(Canvas canvas)
	{
		// An empty message draws nothing, not even the white box.
		if( mTooSlowMsg.equals("") )
			return;

		Paint paint = mPaint;

		// Right side up, the message is drawn directly on a white box; upside down it is rendered
		// into its own bitmap and placed through the rotation matrix.
		if( !PreferencesActivity.mUseUpsideDownUI )
		{
			paint.setColor( Color.WHITE );
			canvas.drawRect( mTooSlowMsgBounds, paint );
			paint.setColor( mTooSlowMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			// Baseline is the text size below the box top, so the glyphs fit within the box.
			canvas.drawText( mTooSlowMsg, mTooSlowMsgBounds.left+2, mTooSlowMsgBounds.top+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
		}
		else // upside-down
		{
			// Clearing the bitmap first removes the previous message text before the new one is
			// drawn.
			mProcessingRateFactorCv.mCV.drawColor( Color.WHITE );
			paint.setColor( mTooSlowMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			mProcessingRateFactorCv.mCV.drawText( mTooSlowMsg, 2, 2+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
			canvas.drawBitmap(mProcessingRateFactorCv.mBM, mProcessingRateFactorMatrix, null);
		}
	}

	private void drawRecordingTime(Canvas canvas)
	{
		// Same two paths as the processing-rate message, using the recording-time bounds, bitmap
		// and matrix.
		Paint paint = mPaint;

		if( !PreferencesActivity.mUseUpsideDownUI )
		{
			paint.setColor( Color.WHITE );
			canvas.drawRect( mRecordingTimeMsgBounds, paint );
			paint.setColor( mRecordingTimeMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			canvas.drawText( mRecordingTimeMsg, mRecordingTimeMsgBounds.left+2, mRecordingTimeMsgBounds.top+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
		}
		else // upside-down
		{
			// Clearing the bitmap first removes the previous time text before drawing the new one.
			mRecordingTimeCv.mCV.drawColor( Color.WHITE );
			paint.setColor( mRecordingTimeMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			mRecordingTimeCv.mCV.drawText( mRecordingTimeMsg, 2, 2+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
			canvas.drawBitmap(mRecordingTimeCv.mBM, mRecordingTimeMatrix, null);
		}
	}

	private boolean drawFlash(Canvas canvas)
	{
mLogger.v( 1, "drawFlash A", mFlash+" " );

		Flash flash = Flash.FLASH4;
		// FLASH2 and FLASH4 paint white. FLASH1 and FLASH3 paint red for an error or a plain long
		// press, green for a double-tap long press, blue for a triple-tap long press, and yellow
		// otherwise.
		if( mFlash != Flash.FLASH1 && mFlash != Flash.FLASH3 )
		{
			canvas.drawColor( Color.WHITE );
		}
		else
		{
			if( mFlashError )
				canvas.drawColor( Color.RED );
			else if( mLongPressReceived )
				canvas.drawColor( Color.RED );
			else if( mDoubleTapLongPressReceived )
				canvas.drawColor( Color.GREEN );
			else if( mTripleTapLongPressReceived )
				canvas.drawColor( Color.BLUE );
			else
				canvas.drawColor( Color.YELLOW );
		}

		// Every stage except FLASH4 posts a flash message to be handled 50 ms later. The stage after
		// FLASH4 is therefore drawn without a further message.
		if( mFlash!=Flash.FLASH4 )
			mHandler.sendMessageDelayed( mHandler.obtainMessage( HANDLER_MSG_FLASH ), FLASH_DELAY ); // schedule the next flash stage

		// Advances one stage per call; after FLASH4 the flash turns off and the error flag clears,
		// and the false return lets onDraw draw the panels over the white frame.
		if( mFlash == Flash.FLASH1 )
		{
			mFlash = Flash.FLASH2;
		}
		else if( mFlash == Flash.FLASH2 )
		{
			mFlash = Flash.FLASH3;
		}
		else if( mFlash == Flash.FLASH3 )
		{
			mFlash = Flash.FLASH4;
		}
		else // final stage: turn the flash off
		{
			mFlash = Flash.OFF;
			mFlashError = false;
		}

mLogger.v( -1, "drawFlash B", mFlash+" " );

		return mFlash != Flash.OFF; // return Off===false, any others===true
	}

	private void drawProgressBar(Canvas canvas, double progress, int color)
	{
		Paint paint = mPaint;
		int width = mProgressBarBounds.right - mProgressBarBounds.left;
		// Bar length is the rounded fraction of the full width: width 1000 and progress 0.25 give
		// 250 px, anchored at the left, or at the right when upside down.
		int progressWidth = (int)Math.round(width*progress);
		Rect r = new Rect( mProgressBarBounds );
		paint.setColor(color);
		if( !PreferencesActivity.mUseUpsideDownUI )
		{
			r.left = mProgressBarBounds.left;
			r.right -= width - progressWidth;
		}
		else
		{
			r.right = mProgressBarBounds.right;
			r.left += width - progressWidth;
		}
		canvas.drawRect(r, paint);
	}

	private void drawFractionSpectrogramCalculatedProgressBar(Canvas canvas)
	{
		// Needs an owner, a recording and a spectrogram; otherwise nothing is drawn.
		if( mOwner==null || mRecording==null || mRecording.getSpectrogram()==null )
			return;
		double fractionDone = mRecording.getSpectrogram().getFractionSpectrogramCalculated();
		// A fully calculated spectrogram shows no bar at all.
		if( fractionDone == 1.0 )
			return;
		drawProgressBar( canvas, fractionDone, 0xffff8800 );
	}

	private void drawFractionRecordingFilledProgressBar(Canvas canvas)
	{
		if( mOwner==null || mRecording==null )
			return;
		// Red marks a completely filled recording buffer; any lower fill is blue.
		double fractionFilled = mRecording.getFractionRecordingFilled();
		if( fractionFilled == 1.0 )
			drawProgressBar( canvas, fractionFilled, Color.RED );
		else
			drawProgressBar( canvas, fractionFilled, Color.BLUE );
	}

	private void drawLevelMeter(Canvas canvas)
	{
		if( mOwner==null )
			return;
		Paint paint = mPaint;
		float levelDB = mRecording.getLevel();
		// Level in dB is taken as a fraction of mMaxMaxDB for both height and hue: 60 dB of 120
		// gives 0.5, half the meter height and hue 60 (yellow), between green at 0 and red at 1.
		float relativeLevel = levelDB / PreferencesActivity.mMaxMaxDB;
		float scaledLevel = relativeLevel * mMeterHeight;
		float hsv[] = new float[3];
		// Hue is 120 - fraction*120 with full saturation and value, drawn at alpha 192.
		hsv[0] = 120.0f - relativeLevel * 120.0f;
        hsv[2] = hsv[1] = 1.0f;
		Rect r = new Rect( mMeterBounds );

		paint.setColor(Color.HSVToColor(192, hsv));
		if( !PreferencesActivity.mUseUpsideDownUI )
		{
			r.bottom = mMeterBounds.bottom;
			r.top += mMeterHeight - scaledLevel;
		}
		else
		{
			r.top = mMeterBounds.top;
			r.bottom -= mMeterHeight - scaledLevel;
		}
		canvas.drawRect(r, paint);
	}

	private String secsToTime(int secs)
	{
		// Splits seconds into hours, minutes and seconds and leaves out zero hours and minutes:
		// 3725 gives "+1h,2m,5s", 65 gives "+1m,5s", 0 gives "+0s". Callers that need a minus sign
		// replace the leading "+".
		int		hrs = secs / 3600;
		int		mins = (secs - hrs*3600) / 60;
		int		secs2 = secs - hrs*3600 - mins*60;
        // Always starts with "+", which callers replace or strip.
        String time = "+";
        if( hrs>0 )
            time += hrs+"h,";
        if( mins>0 )
            time += mins+"m,";
        time += secs2 + "s";
		return time;
	}


	/**
	 * Horizontal dial: grey ticks mark whole seconds-per-day errors, fading bars show the
	 * beat-rate history of each window, and thick bars show each window's mean with width tied to
	 * its standard deviation.
	 */
	private void drawBeatsLinearDial(Canvas canvas, double[] meanBeatRateHistory, float greatestErr, double[] stddevBeatRateHistory) {
		// Target beat rate per hour converted to per second, e.g. 18000 per hour is 5 per second.
		final double targetBeatsPerSec = PreferencesActivity.getTargetBeatRate()/3600.0;
		
		final int beatBoundsHeight = mBeatsBounds.bottom - mBeatsBounds.top;
		
		final int dialLeft = mBeatsBounds.left + 10;
		final int dialRight = mBeatsBounds.right - 10;
		final int dialHeight = Math.min(beatBoundsHeight - 20, 30);
		final int dialBottom = mBeatsBounds.bottom - 10;
		final int dialTop = dialBottom - dialHeight;
		final int dialWidth = dialRight - dialLeft + 1;
		final int dialHorCenter = (int)Math.round((((double)dialLeft + dialRight)/2));
		final int dialVerCenter = (int)Math.round((((double)dialTop + dialBottom)/2));
		
		// Set the range of the dial.  We allow this to increase or decrease by 10%.
		final float dialRangeInBeatsPerSec = 2.1f*greatestErr;
		if (mDialRangeInBeatsPerSec == 0)
			mDialRangeInBeatsPerSec = dialRangeInBeatsPerSec;
		else if (dialRangeInBeatsPerSec > 1.1*mDialRangeInBeatsPerSec)
			mDialRangeInBeatsPerSec = (float)(1.1*mDialRangeInBeatsPerSec);
		else if (dialRangeInBeatsPerSec < 0.90909090909090909*mDialRangeInBeatsPerSec)
			mDialRangeInBeatsPerSec = (float)(0.90909090909090909*mDialRangeInBeatsPerSec);
		
		// Beats per sec scaling
		final double pixelsPerBeatsPerSec = (double)dialWidth/mDialRangeInBeatsPerSec;
		
		// Error clock process scaling
		final double dialErrorRangeInSecsPerDay = mDialRangeInBeatsPerSec*86400;
		// A clock off by s seconds a day runs at target*(1 ± s/86400), so its bar sits
		// pixelsPerBeatsPerSec*target*s/86400 from the center; simplified, that is this factor
		// times s. Width 600, target 5 and range 0.01 give 3.47 px per second a day.
		final double pixelsPerDayOfError = dialWidth*targetBeatsPerSec/dialErrorRangeInSecsPerDay;
		
		final Paint paint = mPaint;
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(false);
		paint.setColor(Color.GRAY);
		double plotPos;
		double lastPlotPos = -999999;
		final int sliceIncrement = 5;
		for (int secs = sliceIncrement; secs <= 10000; secs += sliceIncrement) {
			plotPos = pixelsPerDayOfError*secs;
			if (dialHorCenter+plotPos > dialRight)
				break;
			// Ticks are drawn only beyond an eighth of the dial width from the center and at least
			// an eighth apart, mirrored on both sides; the loop stops at the right edge.
			if (plotPos > dialWidth/8.0 && plotPos-lastPlotPos > dialWidth/8.0) {
				canvas.drawLine((float)(dialHorCenter+plotPos), dialTop, (float)(dialHorCenter+secs*pixelsPerDayOfError), dialBottom, paint);
				canvas.drawLine((float)(dialHorCenter-plotPos), dialTop, (float)(dialHorCenter-secs*pixelsPerDayOfError), dialBottom, paint);
				lastPlotPos = plotPos;
			}
		}
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		lastPlotPos = -999999;
		for (int secs = sliceIncrement; secs <= 10000; secs += sliceIncrement) {
			plotPos = pixelsPerDayOfError*secs;
			if (dialHorCenter+plotPos > dialRight)
				break;
			if (plotPos > dialWidth/8.0 && plotPos-lastPlotPos > dialWidth/8.0) {
				String s = secsToTime(secs);
				canvas.drawText(s, (float)(dialHorCenter+plotPos-paint.measureText(s)/2), dialTop-5, paint);
				s = "-"+s;
				canvas.drawText(s, (float)(dialHorCenter-plotPos-paint.measureText(s)/2), dialTop-5, paint);
				
				// Above each tick: the percent error, with a leading "0." shortened to ".", and
				// above that the beat rate that error corresponds to.
				double percentErr = (double)secs/86400*100;
				s = DecFmt.d2s(percentErr, 0, 3)+"%";
				if (s.startsWith("0."))
					s = s.substring(1);
				canvas.drawText(s, (float)(dialHorCenter+plotPos-paint.measureText(s)/2), dialTop-20, paint);
				canvas.drawText(s, (float)(dialHorCenter-plotPos-paint.measureText(s)/2), dialTop-20, paint);
				
				// The right side shows the faster rate target/((86400 - s)/86400) and the left
				// side the slower one: target 5 and 86.4 s a day give about 5.005 on the right.
				s = DecFmt.d2s((targetBeatsPerSec)/((86400.0-secs)/86400), 2, 3);
				canvas.drawText(s, (float)(dialHorCenter+plotPos-paint.measureText(s)/2), dialTop-35, paint);
				s = DecFmt.d2s((targetBeatsPerSec)/((86400.0+secs)/86400), 2, 3);
				canvas.drawText(s, (float)(dialHorCenter-plotPos-paint.measureText(s)/2), dialTop-35, paint);
				
				lastPlotPos = plotPos;
			}
		}
		String s = "0s";
		canvas.drawText(s, dialHorCenter-paint.measureText(s)/2, dialTop-5, paint);
		s = "0%";
		canvas.drawText(s, dialHorCenter-paint.measureText(s)/2, dialTop-20, paint);
		s = DecFmt.d2s(targetBeatsPerSec, 2, 3);
		canvas.drawText(s, dialHorCenter-paint.measureText(s)/2, dialTop-35, paint);
		
		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);
		canvas.drawLine(dialHorCenter, dialTop, dialHorCenter, dialBottom, paint);
		// Colors fade evenly over the 100 entries, 2.55 shades each. Drawing starts at
		// mBeatRateHistoryPos, the oldest entry, so newer, more saturated bars are drawn over
		// older ones.
		final double colorSpacing = 255.0/mBeatRateHistory[0].length;
		for (int secs = 0; secs < mBeatRateHistory[0].length; ++secs) {
			int histPos = (mBeatRateHistoryPos+secs)%mBeatRateHistory[0].length;
			for (int histIdx = 0; histIdx < 3; ++histIdx) {
				// Offsets are clamped to the dial, so out-of-range rates stick to an edge.
				int center = (int)Math.round((mBeatRateHistory[histIdx][histPos]-targetBeatsPerSec)*pixelsPerBeatsPerSec);
				if (center < -dialWidth/2)
					center = -dialWidth/2;
				else if (center > dialWidth/2)
					center = dialWidth/2;
				int bar = dialHorCenter+center;
				// Older history entries fade towards white
				int colorShade = Math.max(255-(int)Math.round(secs*colorSpacing), 0);
				int color;
				if (histIdx == 0)
					color = Color.rgb(255, colorShade, colorShade);
				else if (histIdx == 1)
					color = Color.rgb(colorShade, 192, colorShade);
				else
					color = Color.rgb(colorShade, colorShade, 255);
				paint.setColor(color);
				// Window 0 draws 9 px wide, window 1 6 px and window 2 3 px, so the narrower bars
				// stay visible on top.
				paint.setStrokeWidth(3*(3-histIdx));
				canvas.drawLine(bar, dialTop+dialHeight/3, bar, dialBottom-dialHeight/3, paint);
			}
		}
		for (int histIdx = 0; histIdx < 3; ++histIdx) {
			int center = (int)Math.round((meanBeatRateHistory[histIdx]-targetBeatsPerSec)*pixelsPerBeatsPerSec);
			if (center < -dialWidth/2)
				center = -dialWidth/2;
			else if (center > dialWidth/2)
				center = dialWidth/2;
			int bar = dialHorCenter+center;
			int color;
			if (histIdx == 0)
				color = Color.argb(255, 255, 0, 0);
			else if (histIdx == 1)
				color = Color.argb(192, 0, 192, 0);
			else
				color = Color.argb(128, 0, 0, 255);
			paint.setColor(color);
			// Stroke width is twice the standard deviation in pixels, so each mean bar covers plus
			// and minus one deviation.
			float stddev = (float)(stddevBeatRateHistory[histIdx]*pixelsPerBeatsPerSec);
			paint.setStrokeWidth(2*stddev);
			canvas.drawLine(bar, dialTop+histIdx*4, bar, dialBottom-histIdx*4, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		canvas.drawRect(dialLeft, dialTop, dialRight, dialBottom, paint);
		
	}


	/**
	 * Semicircular dial: tick wedges mark seconds-per-day errors and each window gets a thin wedge
	 * at its mean plus a wider translucent wedge for its standard deviation, pointing straight up
	 * at the target rate.
	 */
	private void drawBeatsRadialDial(Canvas canvas, double[] meanBeatRateHistory, float greatestErr, double[] stddevBeatRateHistory) {
		final double targetBeatsPerSec = PreferencesActivity.getTargetBeatRate()/3600.0;

		// Windows whose history is not yet full are drawn at a quarter of the alpha.
		final boolean[] beatHistoryFull = mRecording.getBeatHistoryFull();

		final float centerX = getWidth()/2.0f;

		final int beatBoundsHeight = mBeatsBounds.bottom - mBeatsBounds.top;

		final Paint paint = mPaint;
		paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f+PreferencesActivity.mUIScalar/2f));
		final float textHeight = paint.getTextSize();
		
		// Radius is the smaller of half the width minus two text heights and the panel height
		// minus 8.5 text heights, leaving room for the three label rows above the arc; the center
		// sits 10 px above the panel bottom.
		final float radialDialRadius = Math.min(centerX-2*textHeight, beatBoundsHeight-4.25f*2f*textHeight);
		final float radialDialCenterY = mBeatsBounds.bottom - 10;
		float radialDialAngularRange = 180;
		final float radialDialAngularHalfRange = radialDialAngularRange/2f;
		// Six concentric bounds, each 10 px smaller in radius; window k draws its mean wedge in
		// bounds[2k] and its deviation wedge in bounds[2k+1].
		final RectF[] radialDialBounds = new RectF[6];
		radialDialBounds[0] = new RectF(centerX-radialDialRadius, radialDialCenterY-radialDialRadius, centerX+radialDialRadius, radialDialCenterY+radialDialRadius);
		radialDialBounds[1] = new RectF(centerX-(radialDialRadius-10), radialDialCenterY-(radialDialRadius-10), centerX+(radialDialRadius-10), radialDialCenterY+(radialDialRadius-10));
		radialDialBounds[2] = new RectF(centerX-(radialDialRadius-20), radialDialCenterY-(radialDialRadius-20), centerX+(radialDialRadius-20), radialDialCenterY+(radialDialRadius-20));
		radialDialBounds[3] = new RectF(centerX-(radialDialRadius-30), radialDialCenterY-(radialDialRadius-30), centerX+(radialDialRadius-30), radialDialCenterY+(radialDialRadius-30));
		radialDialBounds[4] = new RectF(centerX-(radialDialRadius-40), radialDialCenterY-(radialDialRadius-40), centerX+(radialDialRadius-40), radialDialCenterY+(radialDialRadius-40));
		radialDialBounds[5] = new RectF(centerX-(radialDialRadius-50), radialDialCenterY-(radialDialRadius-50), centerX+(radialDialRadius-50), radialDialCenterY+(radialDialRadius-50));
		// Android arc angles start at 3 o'clock and run clockwise, so starting at 180 and sweeping
		// 180 degrees draws the top half; 270 points straight up.
		final float startAngle = 180;
		
		// Set the range of the dial.  We allow this to increase or decrease by 10%, or to jump by a factor of 10.
		float radialDialRangeInBeatsPerSec = 2.1f*greatestErr;
		if (mRadialDialRangeInBeatsPerSec == 0)
			mRadialDialRangeInBeatsPerSec = radialDialRangeInBeatsPerSec;
		else if (radialDialRangeInBeatsPerSec > 10*mRadialDialRangeInBeatsPerSec)
			mRadialDialRangeInBeatsPerSec *= 10;
		else if (radialDialRangeInBeatsPerSec > 1.1*mRadialDialRangeInBeatsPerSec)
			mRadialDialRangeInBeatsPerSec = (float)(1.1*mRadialDialRangeInBeatsPerSec);
		else if (radialDialRangeInBeatsPerSec < 0.1*mRadialDialRangeInBeatsPerSec)
			mRadialDialRangeInBeatsPerSec = (float)(0.1*mRadialDialRangeInBeatsPerSec);
		else if (radialDialRangeInBeatsPerSec < 0.90909090909090909*mRadialDialRangeInBeatsPerSec)
			mRadialDialRangeInBeatsPerSec = (float)(0.90909090909090909*mRadialDialRangeInBeatsPerSec);
		
		// Beats per sec scaling
		final float radialDialDegreesPerBeatsPerSec = radialDialAngularRange/mRadialDialRangeInBeatsPerSec;
		
		// Error clock process scaling
		final float radialDialErrorRangeInSecsPerDay = mRadialDialRangeInBeatsPerSec*86400;
		// Degrees per second-a-day of error, derived like the linear dial's pixel factor with 180
		// degrees in place of the width.
		final float radialDialDegreesPerSecOfError = (float)(radialDialAngularRange*targetBeatsPerSec)/radialDialErrorRangeInSecsPerDay;
		
		final int bgColor = 0xFFEEDDBB;
		paint.setColor(bgColor);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(radialDialBounds[0], startAngle, radialDialAngularRange, true, paint);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		for (int histIdx = 0; histIdx < 3; ++histIdx) {
			// Mean offset in degrees, clamped to plus or minus 90 so the wedge stays on the dial;
			// 270 + offset points at the rate.
			float center = ((float)meanBeatRateHistory[histIdx]-(float)targetBeatsPerSec)*radialDialDegreesPerBeatsPerSec;
			if (center < -radialDialAngularHalfRange)
				center = -radialDialAngularHalfRange;
			else if (center > radialDialAngularHalfRange)
				center = radialDialAngularHalfRange;
			// The narrow mean wedge is 0.5, 1 and 1.5 degrees wide for windows 0, 1 and 2.
			float bar = startAngle + radialDialAngularHalfRange + center;
			int color;
			if (histIdx == 0)
				color = Color.argb(255, 255, 0, 0);
			else if (histIdx == 1)
				color = Color.argb(255, 0, 192, 0);
			else
				color = Color.argb(255, 0, 0, 255);
			if (!beatHistoryFull[histIdx])
				color = Color.argb(Color.alpha(color)/4, Color.red(color), Color.green(color), Color.blue(color));
			paint.setColor(color);
			canvas.drawArc(radialDialBounds[histIdx*2], bar-(0.25f+histIdx*0.25f), 2*(0.25f+histIdx*0.25f), true, paint);
			if (histIdx == 0)
				color = Color.argb(160, 255, 0, 0);
			else if (histIdx == 1)
				color = Color.argb(144, 0, 192, 0);
			else
				color = Color.argb(128, 0, 0, 255);
			if (!beatHistoryFull[histIdx])
				color = Color.argb(Color.alpha(color)/4, Color.red(color), Color.green(color), Color.blue(color));
			paint.setColor(color);
			// The deviation wedge is never narrower than 1 + 0.25*k degrees on each side, so a
			// window with almost no spread still shows.
			float stddev = Math.max((float)(stddevBeatRateHistory[histIdx]*radialDialDegreesPerBeatsPerSec), 1+histIdx*0.25f);
			canvas.drawArc(radialDialBounds[histIdx*2+1], bar-stddev, 2*stddev, true, paint);
		}
		
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(0xFF666666);
		float plotAngle;
		float lastPlotAngle = -9999;
		float lastPlotAngle2 = -9999;
		final int sliceIncrement = 5;
		List<Integer> angleIncrementsMarked = new ArrayList<Integer>();
		// Tick wedges every 5 s a day out to 90 degrees. Faint ticks (alpha 32) keep at least 4.5
		// degrees apart; labelled ones (alpha 255) keep at least 22.5 degrees apart and are
		// collected for the label loop.
		for (int secs = sliceIncrement; secs <= 100000; secs += sliceIncrement) {
			plotAngle = radialDialDegreesPerSecOfError*secs;
			if (plotAngle > radialDialAngularRange/2)
				break;
			if (plotAngle > radialDialAngularRange/40 && plotAngle-lastPlotAngle2 > radialDialAngularRange/40) {
				// Both checks compare against the last labelled angle, so labels fall at least an
				// eighth of the range apart.
				final boolean labelThisMark = plotAngle > radialDialAngularRange/8 && plotAngle-lastPlotAngle > radialDialAngularRange/8;
				paint.setAlpha(labelThisMark ? 255 : 32);
				final float start = startAngle+radialDialAngularHalfRange-plotAngle;
				canvas.drawArc(radialDialBounds[0], start, plotAngle*2, true, paint);
				if (labelThisMark) {
					lastPlotAngle = plotAngle;
					angleIncrementsMarked.add(secs);
				}
				lastPlotAngle2 = plotAngle;
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*Math.max(0.5f+PreferencesActivity.mUIScalar/2f-0.25f, 1));
		final float bigFont = paint.getTextSize();
		float lastLabelY = 999999;
		for (int secs : angleIncrementsMarked) {
			// Degrees to radians
			float plotAngleRad = (radialDialDegreesPerSecOfError*secs)/57.29578f;
			// Label anchor on the arc: xd and yd are the horizontal and vertical distances from
			// the center for this tick's angle.
			float xd = (float)Math.abs(Math.sin(plotAngleRad)*radialDialRadius);
			float yd = (float)Math.abs(Math.cos(plotAngleRad)*radialDialRadius);
			// Labels at later angles sit lower on the arc; one that would land within three text
			// lines of the previous label is skipped.
			if (lastLabelY-yd < 3*bigFont)
				continue;
			lastLabelY = yd;
			String s = secsToTime(secs);
			canvas.drawText(s, centerX+xd, radialDialCenterY-yd-5, paint);
			// The mirrored label on the left swaps the leading "+" for "-".
			s = "-"+s.substring(1);
			float lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, centerX-xd-paint.measureText(s), radialDialCenterY-yd-5, paint);
			
			double percentErr = (double)secs/86400*100;
			s = DecFmt.d2s(percentErr, 0, 3)+"%";
			if (s.startsWith("0."))
				s = s.substring(1);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, centerX+xd, radialDialCenterY-yd-5-bigFont, paint);
			canvas.drawText(s, centerX-xd-paint.measureText(s), radialDialCenterY-yd-5-bigFont, paint);
			
			double beatRate = (targetBeatsPerSec)/((86400.0-secs)/86400);
			s = DecFmt.d2s(beatRate, 0, 3);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, centerX+xd, radialDialCenterY-yd-5-2*bigFont, paint);
			beatRate = (targetBeatsPerSec)/((86400.0+secs)/86400);
			s = DecFmt.d2s(beatRate, 0, 3);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, centerX-xd-paint.measureText(s), radialDialCenterY-yd-5-2*bigFont, paint);
		}
		// Center labels for zero error and the target rate are bold and centered above the top of
		// the arc.
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f+PreferencesActivity.mUIScalar/2f));
		final float newBigFont = paint.getTextSize();
		float xd = 0;
		float yd = radialDialRadius;
		String s = "+0s";
		canvas.drawText(s, centerX+xd-paint.measureText(s)/2, radialDialCenterY-yd-5, paint);
		s = "0.0%";
		canvas.drawText(s, centerX+xd-paint.measureText(s)/2, radialDialCenterY-yd-5-newBigFont, paint);
		s = DecFmt.d2s(targetBeatsPerSec, 0, 3);
		canvas.drawText(s, centerX+xd-paint.measureText(s)/2, radialDialCenterY-yd-5-2*newBigFont, paint);
		paint.setTypeface(Typeface.DEFAULT);
		
		paint.setColor(Color.BLACK);
		// Black pointer from the center straight up to the arc, then the outline of the
		// semicircle.
		canvas.drawLine(centerX, radialDialCenterY, centerX, radialDialCenterY-radialDialRadius, paint);
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(radialDialBounds[0], startAngle, radialDialAngularRange, true, paint);
	}

    //Maintain a history of beat rates and plot their outlier omitted running averages
    private void drawBeats(Canvas canvas) {
        if (mOwner != null) {
            // Needs an owner; the history is only updated and drawn while one exists.
            double targetBeatsPerSec = PreferencesActivity.getTargetBeatRate() / 3600.0;

            double[] freqWin = mRecording.getBeatRates();

            // Stores this frame's three window rates at the ring position, then advances it modulo
            // 100, so the history holds the last 100 drawn frames.
            mBeatRateHistory[0][mBeatRateHistoryPos] = freqWin[0];
            mBeatRateHistory[1][mBeatRateHistoryPos] = freqWin[1];
            mBeatRateHistory[2][mBeatRateHistoryPos] = freqWin[2];
            mBeatRateHistoryPos = ++mBeatRateHistoryPos % mBeatRateHistory[0].length;
            double[] meanBeatRateHistory = { 0.0, 0.0, 0.0 };
            // The mean starts at 0 and the deviation starts huge, so the first pass accepts every
            // sample.
            double[] stddevBeatRateHistory = { 999999.0, 999999.0, 999999.0 };
            //Iteratively recompute mean and stddev, rejecting samples more than 3 stddevs from the mean
            for (int pass = 0 ; pass < 4 ; ++pass) {
                int[] numAcceptedSamples = new int[3];
                int[] numRejectedSamples = new int[3];
                double[] lastMeanBeatRateHistory = new double[] { meanBeatRateHistory[0], meanBeatRateHistory[1], meanBeatRateHistory[2] };
                double[] lastStddevBeatRateHistory = new double[] { stddevBeatRateHistory[0], stddevBeatRateHistory[1], stddevBeatRateHistory[2] };
                // Mean of the samples within three deviations of the previous pass's mean;
                // dividing by at least 1 keeps an empty set at 0.
                for (int i = 0 ; i < 3 ; ++i) {                            //Freq win
                    double sum = 0.0;
                    for (double beatRate : mBeatRateHistory[i]) {
                        if (Math.abs(beatRate - meanBeatRateHistory[i]) < 3 * stddevBeatRateHistory[i]) {
                            sum += beatRate;
                            ++numAcceptedSamples[i];
                        } else {
                            ++numRejectedSamples[i];
                        }
                    }
                    meanBeatRateHistory[i] = sum / Math.max(numAcceptedSamples[i], 1);
                }
                int numCancels = 0;
                for (int i = 0 ; i < 3 ; ++i) {
                    // A window that accepts fewer than half its samples keeps its previous mean
                    // and gets counts of -1, which makes its deviation below 0 and stops the
                    // rejection-free exit from triggering this pass.
                    if (numAcceptedSamples[i] < 0.5 * (numAcceptedSamples[i] + numRejectedSamples[i])) {
                        meanBeatRateHistory[i] = lastMeanBeatRateHistory[i];
                        numRejectedSamples[i] = -1;
                        numAcceptedSamples[i] = -1;
                        ++numCancels;
                    }
                }
                // Stops refining once all three windows are cancelled.
                if (numCancels == 3) {
                    break;
                }

                stddevBeatRateHistory[2] = stddevBeatRateHistory[1] = stddevBeatRateHistory[0] = 0.0;
                for (int i = 0 ; i < 3 ; ++i) {
                    int n = 0;
                    for (double beatRate : mBeatRateHistory[i]) {
                        // Deviation is measured around the new mean, but only over samples that
                        // the previous pass's mean and deviation accepted.
                        if (numAcceptedSamples[i] > 0 && Math.abs(beatRate - lastMeanBeatRateHistory[i]) < 3 * lastStddevBeatRateHistory[i]) {
                            stddevBeatRateHistory[i] += (beatRate - meanBeatRateHistory[i]) * (beatRate - meanBeatRateHistory[i]);
                            ++n;
                        }
                    }
                    stddevBeatRateHistory[i] /= Math.max(n, 1);
                    stddevBeatRateHistory[i] = Math.sqrt(stddevBeatRateHistory[i]);
                }

                // Ends early once a pass after the first rejects nothing in any window; at most
                // four passes run.
                if (pass > 0 && numRejectedSamples[0] == 0 && numRejectedSamples[1] == 0 && numRejectedSamples[2] == 0) {
                    break;
                }
            }
            double greatestErr = 0.0f;

            //Find the greatest deviation from the target among the samples within 2 stddevs of the mean
            for (int i = 0 ; i < 3 ; ++i) {                            //Freq win
                for (int j = 0 ; j < mBeatRateHistory[0].length ; ++j) {                //History depth
                    if (Math.abs(mBeatRateHistory[i][j] - meanBeatRateHistory[i]) < 2 * stddevBeatRateHistory[i]) {
                        if (mBeatRateHistory[i][j] > targetBeatsPerSec && mBeatRateHistory[i][j] - targetBeatsPerSec > greatestErr) {
                            greatestErr = mBeatRateHistory[i][j] - targetBeatsPerSec;
                        } else if (mBeatRateHistory[i][j] < targetBeatsPerSec && targetBeatsPerSec - mBeatRateHistory[i][j] > greatestErr) {
                            greatestErr = targetBeatsPerSec - mBeatRateHistory[i][j];
                        }
                    }
                }
            }
            // A floor of 0.001 keeps the dial range at least 0.0021 beats per second, so a perfect
            // match still gives a usable scale.
            if (greatestErr < 0.001f) {
                greatestErr = 0.001f;
            }
            PreferencesActivity.setTargetBeatRate(meanBeatRateHistory[2]);

            final Paint paint = mPaint;
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(mBeatsBounds, paint);

            paint.setAntiAlias(true); //Smoothify

            paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE * (0.5f + PreferencesActivity.mUIScalar / 2.0f));
            float textHeight = paint.getTextSize();
            for (int i = 0 ; i < 3 ; ++i) {
                if (i == 0) {
                    paint.setColor(0xFFFF0000);
                } else if (i == 1) {
                    paint.setColor(0xFF00C000);
                } else if (i == 2){
                    paint.setColor(0xFF0000FF);
                }
                // One text row per window in its color, starting three text heights below the
                // panel top: rate per second at the left, rate per hour next to it.
                String s = DecFmt.d2s(meanBeatRateHistory[i], 0, 3) + " b/s";
                canvas.drawText(s, 2, mBeatsBounds.top + textHeight * (3 + i), paint);       //Below, left
                s = Math.round(meanBeatRateHistory[i] * 3600.0) + " b/h";
                canvas.drawText(s, paint.measureText("00.000 b/s   "), mBeatsBounds.top + textHeight * (3 + i), paint);
                // Daily error in seconds is (mean - target)/target*86400: target 5 and mean 5.001
                // give 17.28, rounded to 17 and shown as "+17s/d".
                int beatError = (int) Math.round((meanBeatRateHistory[i] * 86400.0 - 86400.0 * targetBeatsPerSec) / targetBeatsPerSec);
                // Negative errors are formatted from the absolute value with the "+" swapped for
                // "-".
                s = (beatError < 0 ? "-" + secsToTime(Math.abs(beatError)).substring(1) : secsToTime(Math.abs(beatError)))
                        + "/d";
                canvas.drawText(s, mBeatsBounds.right - 2 - paint.measureText(s), mBeatsBounds.top + textHeight * (3 + i), paint);       //Below, right
            }

            paint.setAntiAlias(false);

            final int viewWidth = getWidth();
            float x1 = viewWidth;
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
            // Separator on the edge facing the next panel, which is the top edge in the
            // upside-down layout.
            if (!PreferencesActivity.mUseUpsideDownUI) {
                canvas.drawLine(0, mBeatsBounds.bottom - 1, x1, mBeatsBounds.bottom - 1, paint);
            } else {
                canvas.drawLine(0, mBeatsBounds.top + 1, x1, mBeatsBounds.top + 1, paint);
            }
            drawBeatsRadialDial(canvas, meanBeatRateHistory, (float) greatestErr, stddevBeatRateHistory);

            // Restores the stroke and style that the dial methods changed.
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1); //Back to normal
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    private double calcIntegratedSpectraHeightScalar() {
        // Largest absolute value from index 1 on sets the vertical scale, so the tallest sample
        // spans the panel: height 101 and a maximum of 50 give 2.02 px per unit.
        double maxLevel = 0;
        double[] integratedSpectraHistory = mRecording.getIntegratedSpectraHistory();
        for (int i = 1; i < integratedSpectraHistory.length; ++i) {
            double sampleLevel = Math.abs(integratedSpectraHistory[i]);
            if (sampleLevel > maxLevel) {
                maxLevel = sampleLevel;
            }
        }

        int integratedSpectraHeight = mIntegratedSpectraBounds.bottom - mIntegratedSpectraBounds.top + 1;
        return integratedSpectraHeight / maxLevel;
    }

    private void drawIntegratedSpectra(Canvas canvas) {
        // White background, a separator line, the level trace, beat markers, and, with beats
        // shown, the two detection thresholds.
        Paint paint = mPaint;
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(mIntegratedSpectraBounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        final int viewWidth = getWidth();
        float x1 = viewWidth;
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
        if (!PreferencesActivity.mUseUpsideDownUI) {
            canvas.drawLine(0, mIntegratedSpectraBounds.bottom - 1, x1, mIntegratedSpectraBounds.bottom - 1, paint);
        } else {
            canvas.drawLine(0, mIntegratedSpectraBounds.top + 1, x1, mIntegratedSpectraBounds.top + 1, paint);
        }

        double scalar = calcIntegratedSpectraHeightScalar();
        paint.setColor(0xFFEE7700);
        paint.setStrokeWidth(0.5f + PreferencesActivity.mUIScalar / 2.0f);
        paint.setAntiAlias(true); //Smoothify

        double[] integratedSpectraHistory = mRecording.getIntegratedSpectraHistory();
        int integratedSpectraHeight = mIntegratedSpectraBounds.bottom - mIntegratedSpectraBounds.top + 1;
        // Heights are capped at the panel height, and the trace uses x equal to the history index,
        // one sample per pixel from the left edge.
        double prevLevelMarkerHeight = Math.min(Math.abs(integratedSpectraHistory[0]) * scalar, integratedSpectraHeight);
        // Beat markers are triangles at most 20 px, or a third of the panel height if smaller.
        int beatMarkHeight = Math.min(20, (mIntegratedSpectraBounds.bottom - mIntegratedSpectraBounds.top) / 3);

        for (int i = 1; i < integratedSpectraHistory.length; ++i) {
            double sampleLevel = Math.abs(integratedSpectraHistory[i]);
            double integratedSpectraMarkerHeight = Math.min(sampleLevel * scalar, integratedSpectraHeight);

            //Negative entries mark detected beats; draw a triangle at the top
            if (integratedSpectraHistory[i] < 0) {
                Path path = new Path();
                // Right triangle at the top of the panel with its corner at x = i, pointing right.
                path.moveTo(i, mIntegratedSpectraBounds.top);
                path.lineTo(i, mIntegratedSpectraBounds.top + beatMarkHeight);
                path.lineTo(i + beatMarkHeight, mIntegratedSpectraBounds.top);
                path.lineTo(i, mIntegratedSpectraBounds.top);
                paint.setColor(0xFFCC80FF);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setColor(0xFFEE7700);
                paint.setStyle(Paint.Style.STROKE);
            }

            if (!PreferencesActivity.mUseUpsideDownUI) {
                canvas.drawLine(i - 1, (float) (mIntegratedSpectraBounds.bottom - prevLevelMarkerHeight), i, (float) (mIntegratedSpectraBounds.bottom - integratedSpectraMarkerHeight), paint);
            } else {
                canvas.drawLine(i - 1, (float) (mIntegratedSpectraBounds.top + prevLevelMarkerHeight), i, (float) (mIntegratedSpectraBounds.top + integratedSpectraMarkerHeight), paint);
            }

            prevLevelMarkerHeight = integratedSpectraMarkerHeight;
        }

        if (PreferencesActivity.mShowBeats != 0) {
            paint.setColor(0xFFCC80FF);
            // Upper and lower beat-detection values are multiplied by the history time scale so
            // they share the trace's units, then drawn as horizontal lines.
            double detectionValue = mRecording.getUpperBeatDetectionValue() * mRecording.getLevelHistoryTimeScale();
            float detectionValueY = (float) Math.min(detectionValue * scalar, integratedSpectraHeight);
            if (!PreferencesActivity.mUseUpsideDownUI) {
                canvas.drawLine(0, mIntegratedSpectraBounds.bottom - detectionValueY, x1, mIntegratedSpectraBounds.bottom - detectionValueY, paint);
            } else {
                canvas.drawLine(0, mIntegratedSpectraBounds.top + detectionValueY, x1, mIntegratedSpectraBounds.top + detectionValueY, paint);
            }
            detectionValueY = (float) Math.min(mRecording.getLowerBeatDetectionValue() * mRecording.getLevelHistoryTimeScale() * scalar, integratedSpectraHeight);
            if (!PreferencesActivity.mUseUpsideDownUI) {
                canvas.drawLine(0, mIntegratedSpectraBounds.bottom - detectionValueY, x1, mIntegratedSpectraBounds.bottom - detectionValueY, paint);
            } else {
                canvas.drawLine(0, mIntegratedSpectraBounds.top + detectionValueY, x1, mIntegratedSpectraBounds.top + detectionValueY, paint);
            }
        }

        paint.setColor(0xFF000000);
        paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
        // Lines along the top and bottom edges frame the panel.
        canvas.drawLine(0, mIntegratedSpectraBounds.top, getWidth(), mIntegratedSpectraBounds.top, paint);
        canvas.drawLine(0, mIntegratedSpectraBounds.bottom, getWidth(), mIntegratedSpectraBounds.bottom, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(1);    //Back to normal
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void drawWaveform(Canvas canvas) {
        // Needs an owner; only the single-precision path draws anything, so with double-precision
        // floats selected the panel is left as the previous frame painted it.
        if (mOwner == null) {
            return;
        }

        final int viewWidth = getWidth();
        final float width = viewWidth;

        // y0 is half the panel height and yC the center line; samples are drawn relative to yC.
        final float y0 = mWaveformBounds.height() / 2.0f;
        final float yC = mWaveformBounds.top + y0;

        float[] pts = mPts;
        float[] linePts = mLinePts;

        if (PreferencesActivity.mDoublePrecisionFloats == 0) {
            float[] waveform = mRecording.getBufferForPlottingf();
            if (waveform != null) {
                // Sample count comes from the owner for this width; plotStep is pixels per sample.
                // mPts holds two floats per waveform pixel, so the count must not exceed the
                // waveform width.
                int numSamplesPlotted = mOwner.getWaveformLength(viewWidth);
                float plotStep = width / numSamplesPlotted;
                // Full 16-bit amplitude 32767 maps to half the panel height times the amplitude
                // preference, clipped to that half height: height 200 and scale 1 turn 32767 into
                // 100 px.
                float scalar = y0 / 32767.0f;
                scalar *= PreferencesActivity.mWaveformAmpScale;
                int j = -1;
                float x;
                float y;
                if (!PreferencesActivity.mUseUpsideDownUI) {
                    for (float i = 0; i < numSamplesPlotted; ++i) {
                        int sampleIndex = Math.round(i);
                        if (sampleIndex >= numSamplesPlotted) {
                            break;
                        }
                        x = i * plotStep;
                        float sample = waveform[sampleIndex];
                        if (sample >= 0) {
                            y = Math.min(sample * scalar, y0);
                        } else {
                            y = Math.max(sample * scalar, -y0);
                        }
                        ++j;
                        pts[j] = Math.round(x);
                        ++j;
                        pts[j] = yC - y;
                    }
                } else {
                    final float x1 = width - 1;
                    for (float i = 0; i < numSamplesPlotted; ++i) {
                        int sampleIndex = Math.round(i);
                        if (sampleIndex >= numSamplesPlotted) {
                            break;
                        }
                        // Upside-down runs from the right edge leftward and flips the sign of the
                        // amplitude.
                        x = x1 - i * plotStep;
                        float sample = waveform[sampleIndex];
                        if (sample >= 0) {
                            y = Math.min(sample * scalar, y0);
                        } else {
                            y = Math.max(sample * scalar, -y0);
                        }
                        ++j;
                        pts[j] = Math.round(x);
                        ++j;
                        pts[j] = yC + y;
                    }
                }

                //Join consecutive points into line segments
                j = -1;
                // Each segment repeats the previous point and adds the next: points (x0,y0),
                // (x1,y1), (x2,y2) become segments x0,y0,x1,y1 and x1,y1,x2,y2; k walks through
                // mPts.
                int k = 1;
                float prevX = pts[0];
                float prevY = pts[1];
                for (int i = 1; i < numSamplesPlotted; ++i) {
                    ++j;
                    linePts[j] = prevX;
                    ++j;
                    linePts[j] = prevY;
                    ++j;
                    ++k;
                    prevX = pts[k];
                    linePts[j] = prevX;
                    ++j;
                    ++k;
                    prevY = pts[k];
                    linePts[j] = prevY;
                }

                Paint paint = mPaint;
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(mWaveformBounds, paint);

                paint.setColor(0xFFAAFFAA);
                paint.setStrokeWidth(0.5f + PreferencesActivity.mUIScalar / 2.0f);
                canvas.drawLine(0, yC, width, yC, paint);

                paint.setColor(0xFF000000);
                paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
                if (!PreferencesActivity.mUseUpsideDownUI) {
                    canvas.drawLine(0, mWaveformBounds.bottom - 1, width, mWaveformBounds.bottom - 1, paint);
                } else {
                    canvas.drawLine(0, mWaveformBounds.top + 1, width, mWaveformBounds.top + 1, paint);
                }

                // With fewer samples than pixels the connecting lines are pale and the samples
                // themselves are drawn as blue points.
                if (numSamplesPlotted < width) {
                    paint.setColor(0xFFDDDDFF);
                } else {
                    paint.setColor(0xFF0000FF);
                }
                paint.setStrokeWidth(0.5f + PreferencesActivity.mUIScalar / 2.0f);
                paint.setAntiAlias(true); //Smoothify
                canvas.drawLines(linePts, paint);

                if (numSamplesPlotted < width) {
                    paint.setColor(0xFF0000FF);
                    // Point size is 1/plotStep cut to 0..3 and truncated, so with more than one
                    // pixel per sample it becomes 0, which Android draws as 1-pixel hairline
                    // points.
                    int ptSize = (int) Math.min(Math.max(1.0f / plotStep, 0.0f), 3.0f);
                    paint.setStrokeWidth(ptSize);
                    canvas.drawPoints(pts, paint);
                }
            }
        }
    }

    /**
     * Plots an array in the top quarter of the view, scaled so its largest absolute value reaches
     * half that strip, and thinned to at most one sample per pixel.
     */
    private void drawFunction(Canvas canvas, float[] ftn) {
        if (ftn == null) {
            return;
        }

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        int n = ftn.length;
        float plotPortion = viewHeight / 4;
        float y0 = plotPortion / 2.0f;
        // Step through the array: 2000 values on a 500 px view take every fourth value.
        float ftnStep = Math.max(n / (float) viewWidth, 1.0f);
        float maxAmplitude = 0.0f;
        for (int i = 0 ; i < n ; ++i) {
            if (ftn[i] >= 0 && ftn[i] > maxAmplitude) {
                maxAmplitude = ftn[i];
            } else if (ftn[i] < 0 && -ftn[i] > maxAmplitude) {
                maxAmplitude = -ftn[i];
            }
        }
        float heightFactor = 1.0f;
        if (maxAmplitude != 0.0f) {
            // An all-zero array keeps the factor at 1 and draws a flat line.
            heightFactor = y0 / maxAmplitude;
        }
        int numPts = Math.min(n, viewWidth);
        int j = 0;
        float plotStep = (float) viewWidth / numPts;
        float x = 0.0f;
        float[] pts = new float [numPts * 2];
        // numPts points and numPts - 1 connecting segments of four floats each.
        float[] linePts = new float [numPts * 4 - 4];

        float x1 = 0;
        float y1 = 0;

        for (float i = 0 ; i < n ; i += ftnStep) {
            int sampleIndex = Math.round(i);
            if (sampleIndex >= n) {
                break;
            }
            int j2 = j * 2;
            int j4 = j * 4;
            // The first sample only sets the start point; each later one closes the segment from
            // the previous point.
            if (i == 0.0f) {
                x1 = Math.round(x);
                pts[j2] = x1;
                y1 = y0 - ftn[sampleIndex] * heightFactor;
                pts[j2 + 1] = y1;
            } else {
                pts[j2] = Math.round(x);
                pts[j2 + 1] = y0 - ftn[sampleIndex] * heightFactor;
            }
            if (i > 0.0f) {
                linePts[j4 - 4] = x1;
                linePts[j4 - 3] = y1;
                x1 = pts[j2];
                linePts[j4 - 2] = x1;
                y1 = pts[j2 + 1];
                linePts[j4 - 1] = y1;
            }
            x += plotStep;
            ++j;
        }

        Paint paint = mPaint;
        paint.setColor(0xFF80FF80);
        paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
        canvas.drawLine(0, plotPortion / 2.0f, viewWidth, plotPortion / 2.0f, paint);
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
        canvas.drawLine(0, plotPortion, viewWidth, plotPortion, paint);

        paint.setColor(0xFFDDDDFF);
        paint.setStrokeWidth(0.5f + PreferencesActivity.mUIScalar / 2.0f);
        canvas.drawLines(linePts, paint);

        paint.setColor(0xFF0000FF);
        int ptSize = (int) Math.min(Math.max(1.0f / plotStep, 0.0f), 3.0f * (PreferencesActivity.mUIScalar / 2.0f + 0.5f));
        paint.setStrokeWidth(ptSize);
        canvas.drawPoints(pts, paint);
    }

	private void drawSpectrum(Canvas c)
	{
		if (mOwner == null)
			return;

		// Bars fill mSpectrumBounds width; the base is the bottom edge, or the top edge when
		// upside down.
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
			c.drawLine(mSpectrumBounds.left, base-1, mSpectrumBounds.right, base-1, mPaint);
		}
		else
		{
			base = mSpectrumBounds.top;
			c.drawLine(mSpectrumBounds.left, base+1, mSpectrumBounds.right, base+1, mPaint);
		}
		
		// Bars are clipped to the panel height. Amplitude and power spectra scale by 1/mInvGain;
		// dB spectra scale so mMaxDB fills the panel, e.g. 200 px and 80 dB give 2.5 px per dB.
		int maxBarHeight = mSpectrumBounds.height();
		if (PreferencesActivity.mDoublePrecisionFloats == 0)
		{
			//Draw some bars
			if (mRecording.mSpectrumMethod == 0)
			{
				float spectrum[];
				//Spectrum types 3, 4 and 5 show octave bands
				if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE
					&& PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER
					&& PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
				{
					spectrum = mRecording.getSpectrumf();
				}
				else
				{
					spectrum = mRecording.getOctaveBands();
				}
				if (spectrum == null)
				{
					return;
				}
				int n = spectrum.length;
				float width = (float)w / n;
				float scalar = 1.0f/PreferencesActivity.mInvGain;
				if (PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB
						|| PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
					scalar = (float)maxBarHeight/(float)PreferencesActivity.mMaxDB;
				mPaint.setColor(0xFF008080);
				float x;
				int bar;
				if (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_AMPLITUDE
					&& PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_POWER
					&& PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
				{
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						for (int i=0; i<n; ++i)
						{
							// Adding 0.5 before truncation rounds non-negative values to the
							// nearest pixel.
							bar = (int)(spectrum[i]*scalar+.5f);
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
							bar = (int)(spectrum[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							// Upside-down bars run right to left from the right edge and hang down
							// from the top base.
							x = (w-1) - i*width;
							c.drawRect(x-width, base, x, base+bar, mPaint);
						}
					}
				}
				else
				{
					// Octave bars are teal with the first bar red and primary bands purple.
					// primaryIndex only moves forward, so the primaries list must be in ascending
					// band order.
					List<float[]> primaries = mRecording.getOctaveBandPrimaries();
					int primariesSize = primaries.size();
					int primaryIndex;
					if (!PreferencesActivity.mUseUpsideDownUI)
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
							bar = (int)(spectrum[i]*scalar+.5f);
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
							bar = (int)(spectrum[i]*scalar+.5f);
							if (bar > maxBarHeight)
								bar = maxBarHeight;
							x = (w-1) - i*width;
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
				int spectrum[] = mRecording.getSpectrumQuant();
				if (spectrum == null)
					return;
				int n = spectrum.length;
				float width = (float)w / n;
				// Quantized spectra scale by height/256.
				float scalar = maxBarHeight / 256.0f;
				mPaint.setColor(0xFF008080);
				float x;
				int bar;
				if (!PreferencesActivity.mUseUpsideDownUI)
				{
					for (int i=0; i<n; ++i)
					{
						bar = (int)(spectrum[i]*scalar+.5f);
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
						bar = (int)(spectrum[i]*scalar+.5f);
						if (bar > maxBarHeight)
							bar = maxBarHeight;
						x = (w-1) - i*width;
						c.drawRect(x-width, base, x, base+bar, mPaint);
					}
				}
			}
		}
		
		if (PreferencesActivity.mMarkAxes != 0 && mSpectrumFreqAxisLines != null)
		{
			mPaint.setColor(0xFF000000);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(FREQ_AXIS_LABEL_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+.5f));
			// Labels sit one text line plus 2 px below the panel top; the upside-down branch draws
			// only the lines, mirrored from the right edge.
			float lineSpacing = 2 + mPaint.getTextSize();
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				for (int i=0; i<mSpectrumFreqAxisLines.length; ++i)
				{
					if (mSpectrumFreqAxisLines[i] == -1)
						continue;
					// Line offsets are relative to the panel's left edge.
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
					mPaint.setAntiAlias(false);
					c.drawLine(line, mSpectrumBounds.top, line, mSpectrumBounds.bottom, mPaint);
					mPaint.setAntiAlias(true);
					c.drawText(text, line+2, mSpectrumBounds.top+lineSpacing, mPaint);
				}
			}
			else
			{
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
	
	private void drawSpectrogramRecording(Canvas c)
	{
		// Draws the live spectrogram so the newest column lands at the right edge, wrapping
		// through the ring bitmap once it has looped.
		final Spectrogram spectrogram = mRecording.getSpectrogram();
		if (spectrogram == null)
			return;
		
		mOwner.getState();

		final int recordingPos = spectrogram.getNextSpectrumPos();

		final long currTimeMS = System.currentTimeMillis();
		if (mTimeOfLastDrawMS == 0)
			mTimeOfLastDrawMS = currTimeMS;
		final long timeSinceLastDrawMS = currTimeMS - mTimeOfLastDrawMS;
		mTimeOfLastDrawMS = currTimeMS;

		// Same elapsed-time advance as hasSpectrogramAdvancedAtInvalidateTime, but this one also
		// moves the clock forward, so each draw consumes its interval.
		final double numHalfTransformsTranspired = timeSinceLastDrawMS / (1000.0 / mHalfTransformsPerSec);
		mNextSpectrumDrawPos += numHalfTransformsTranspired;
		while (mNextSpectrumDrawPos > recordingPos+0.5)
			mNextSpectrumDrawPos -= 1.0;

		int nextSpectrumDrawPosint = (int)Math.round(mNextSpectrumDrawPos);
		final int spectrogramViewWidth = mSpectrogramBounds.width();
		// Scroll is the newest column minus the view width. Before a full screen it is 0, or wraps
		// by the bitmap width once looped: column 300, view 1000 and bitmap 2000 give -700 + 2000
		// = 1300.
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
		// After five seconds of spectra the hint toast appears once per setup if occasional help
		// is on.
		if (PreferencesActivity.mShowOccasionalHelpMsgs != 0
				&& mNeedToShowBlackSpectrogramToast
				&& spectrogram.getNextSpectrumPosWithUnrolledLoops() > (int)Math.round(5.0 / mRecording.getHalfTransformDurationSecs()))
		{
			mOwner.showToast("If the spectrogram is solid black and" +
					" increasing the gain doesn't help, reduce the" +
					" max-recording-duration preference setting.", true);
			mNeedToShowBlackSpectrogramToast = false;
		}
		// Before the view is full and without looping, columns 0 to the current one fill the left
		// and the rest is painted palette color 0: column 300 fills 300 px.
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
				// The upside-down branch takes the last cropXLP columns of the bitmap and
				// right-aligns them.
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
			// A bitmap narrower than the view shrinks the wrapped part so no column is drawn
			// twice.
			if (spectrogramRecordingWidth < spectrogramViewWidth)
				loopedCropWidth -= spectrogramViewWidth - spectrogramRecordingWidth;
			if (!PreferencesActivity.mUseUpsideDownUI)
			{
				// When the spectrogram provides a screen-fill bitmap, it is drawn whole from x = 0
				// instead of the two slices.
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
			// Tick and frequency lines use palette color 255 at alpha 0xc0.
			int markColor = spectrogram.getColorScheme().mPalette[0xFF];
			markColor = Color.argb(0xc0, Color.red(markColor), Color.green(markColor), Color.blue(markColor));
			mPaint.setColor(markColor);
			mPaint.setStrokeWidth(0);
			mPaint.setAntiAlias(false);

			int[] oneSecTickMarks = spectrogram.getOneSecTickMarks();
			if (oneSecTickMarks != null && oneSecTickMarks.length >= 2)
			{
				// Tick spacing doubles until ticks are at least 20 px apart, stepping through the
				// tick array by the same factor: 6 px ticks become 24 px, using every fourth tick.
				int oneSecTickMarkDist = oneSecTickMarks[1]-oneSecTickMarks[0];	//Spacing between one-second ticks
				if (!spectrogram.getLooped())
				{
					int tickInc = 1;
					while (oneSecTickMarkDist < 20)
					{
						oneSecTickMarkDist *= 2;
						tickInc *= 2;
					}
					
					// binarySearch returns -(insertion point) - 1 when sx is not a tick, so this
					// finds the first tick at or after the scroll position.
					int i = Arrays.binarySearch(oneSecTickMarks, sx);
					if (i < 0)
						i = -i-1;
					// Advancing to a multiple of tickInc picks the same ticks every frame, so they
					// do not jump between ticks as the view scrolls.
					i = i % oneSecTickMarks.length;
					while (i % tickInc != 0)
						++i;
					int x;
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
						while (i < oneSecTickMarks.length)
						{
							x = oneSecTickMarks[i];
							i += tickInc;
							// Stops at the first tick past the right edge; ticks left of sx are
							// shifted by the bitmap width before being placed.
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
					// Looped: ticks are spaced one second of spectra apart from the right edge,
					// shifted by the fraction of a second at the newest column: 0.01 s spectra
					// give 100 px, and column 1234 gives 12.34 s, so 34 px.
					final double oneSpectrumDurSecs = spectrogram.getOneSpectrumDurationSecs();
					double spectraPerSec = 1.0 / oneSpectrumDurSecs;
					double fractDistBetweenTicks = spectraPerSec;
					while (oneSecTickMarkDist < 20)
					{
						oneSecTickMarkDist *= 2;
						fractDistBetweenTicks *= 2;
					}
					double nextSpectrumTime = cropXLP * oneSpectrumDurSecs;
					// A screen-fill bitmap gets no shift.
					int loopOffset = (int)((nextSpectrumTime-Math.floor(nextSpectrumTime)) * spectraPerSec);
					if (spectrogram.getScreenFillSpectrogramBM() != null)
						loopOffset = 0;
					int x;
					if (!PreferencesActivity.mUseUpsideDownUI)
					{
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
			// Frequency lines, labels and legend for this single live panel use panel index 0.
			if (mSpectrogramFreqAxisLines != null)
				drawFreqAxisLines(spectrogram, 0, mSpectrogramBounds.bottom, mSpectrogramBounds.top, c);
		}
	}

	//---------------------------------------------------------
	private void drawSpectrogramPlayback(Canvas canvas)
	{
		// Keeps the playback marker visible during playback: it follows playback toward the middle
		// of the panels, then the view scrolls under it while it eases back to the center.
		Spectrogram spect = mRecording.getSpectrogram();
		if(spect == null) {
			return;
		}
		Logger.indent(1);
		//-----------------------------------------------------
		int[] selection = spect.getSelection();
		int[] trim = spect.getTrim();
		// Scrolling aims at the selection end if there is one, else the trim end.
		int endOfSpectrogramPos = 0;
		if(selection[1] == -1) {
			endOfSpectrogramPos = trim[1];
		} else {
			endOfSpectrogramPos = selection[1];
		}
		int spectrogramDisplayWidth = mSpectrogramBounds.width();
		int spectrogramPanelsDisplayWidth = spectrogramDisplayWidth*mNumPanelsToDraw;
		int playbackNoScrollMarkerPos = 0;
		// Middle of the panels: 3 panels of 1000 px give 1500, and 4 panels give (4000 - 1000)/2 =
		// 1500.
		if(mNumPanelsToDraw%2 != 0) {
			playbackNoScrollMarkerPos = spectrogramPanelsDisplayWidth/2;
		} else {
			playbackNoScrollMarkerPos = (spectrogramPanelsDisplayWidth - spectrogramDisplayWidth)/2;
		}
		//-----------------------------------------------------
		PlayBack playback = mOwner.getPlayback();
		int playbackPos = playback.getCurrentPosition();
		// Playback position is converted to a spectrum column by the number of half-transform
		// frames per column.
		playbackPos /= mRecording.getTransformHalfFrames();
		int scrollPos = spect.getScrollPos();
		// The sentinel from resetPlaybackMarkerPos makes the marker start at the playback
		// position's offset from the scroll position.
		if(mPlaybackMarkerPos == -999999) {
			mPlaybackMarkerPos = playbackPos-scrollPos;
		}
		//-----------------------------------------------------
		boolean needToScroll = false;
		// Scrolling is only needed while the end position is beyond the visible panels.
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
			// Left of the middle, the view stays put and the marker follows playback.
			mPlaybackMarkerPos = playbackPos-scrollPos;
		} else if(mPlaybackMarkerPos > playbackNoScrollMarkerPos) {
			// Right of the middle with more to show, the view scrolls so the marker stays at its
			// place; otherwise the marker follows playback.
			if(needToScroll) {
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
			//--------------------------------------------------
			if(needToScroll) {
				// Each draw eases the marker back toward the middle, faster when farther away: 120
				// px past it moves 7 px per frame, under 5 px moves 1.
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
			// At the middle, the view scrolls only when it needs to and can; otherwise the marker
			// tracks playback.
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
		// Draws every panel from one scroll position, clamped so the panels end at the trim end
		// but never start before the trim start; the trim start wins when the recording is shorter
		// than the panels.
		int[] trim = spect.getTrim();
		int spectrogramDisplayWidth = mSpectrogramBounds.width();
		if(mNumPanelsToDraw == 0) {
			return;
		}
		int totalDisplayWidth = spectrogramDisplayWidth*mNumPanelsToDraw;
		int scrollPosAtFirstPanel = spect.getScrollPos();
		// Trim 0..2500 with three 1000 px panels and scroll 2000 gives 2500 - 3000 = -500, which
		// the lower clamp raises to 0.
		if(scrollPosAtFirstPanel > trim[1]-totalDisplayWidth) {
			scrollPosAtFirstPanel = trim[1]-totalDisplayWidth;
		}
		if(scrollPosAtFirstPanel < trim[0]) {
			scrollPosAtFirstPanel = trim[0];
		}
		spect.setScroll(scrollPosAtFirstPanel);
		// The clamped scroll goes back into the spectrogram so later scrolls and touches use it.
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
		// Each panel shows the next view-width of columns after the previous panel.
		int scrollPosThisPanel = scrollPosAtFirstPanel + panelId*spectrogramDisplayWidth;
		int spectrogramHeight = spect.getHeight();
		int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
		// Panels split the bounds height evenly and stack from the top, or from the bottom when
		// upside down.
		int numPanelsOnScreen = Math.max(mSpectrogramBounds.height()/spectrogramDrawnHeight, 1);
		int panelHeight = mSpectrogramBounds.height()/numPanelsOnScreen;
		int panelTop = 0;
		// The upside-down layout reverses panel order.
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			panelTop = mSpectrogramBounds.top+(panelHeight)*panelId;
		} else {
			panelTop = mSpectrogramBounds.top+(panelHeight)*(numPanelsOnScreen-1-panelId);
		}
		int panelBottom = panelTop+panelHeight;
		//-----------------------------------------------------
		int recordingLength = mRecording.getRecordingLength();
		int[] trim = spect.getTrim();
		// Spectra left after this panel's start; none means an empty panel is skipped.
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
		// Draws at most a view-width of columns; upside down the source is read from the right end
		// of the bitmap and placed against the right edge.
		int drawWidth = Math.min(numSpectraAfterScrollPos, spectrogramDisplayWidth);
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			spectSrcRect.left = scrollPosThisPanel;
			spectSrcRect.right = spectSrcRect.left+drawWidth;
			spectDstRect.left = mSpectrogramBounds.left;
			spectDstRect.right = spectDstRect.left+drawWidth;
		} else {
			spectSrcRect.right = spect.getWidth() - scrollPosThisPanel;
			spectSrcRect.left = spectSrcRect.right - drawWidth;
			spectDstRect.right = mSpectrogramBounds.right;
			spectDstRect.left = spectDstRect.right - drawWidth;
		}
		canvas.drawBitmap(spect.getSpectrogramBM(), spectSrcRect, spectDstRect, null);
		// Any part of the panel with no data is filled with palette color 0.
		if(PreferencesActivity.mUseUpsideDownUI == false) {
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
			// The sentinel places the marker from the playback position, then shifts it into this
			// panel's coordinates: offset 1250 in panel 1 of 1000 px becomes 250 plus the left
			// edge, drawn only if inside.
			if(markerPosRelativeToDisplay == -999999) {
				markerPosRelativeToDisplay = playbackPos-scrollPosAtFirstPanel;
			}
			// Subtracting the earlier panels' widths leaves the marker outside every panel but the
			// one holding it, so only that panel draws it.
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
		// A non-empty selection is shaded where it overlaps the panel, mirrored from the right
		// when upside down.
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
		// Panel separator along the top edge, the bottom edge when upside down.
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			canvas.drawLine(mSpectrogramBounds.left, panelTop, mSpectrogramBounds.right, panelTop, paint);
		} else {
			canvas.drawLine(mSpectrogramBounds.left, panelBottom, mSpectrogramBounds.right, panelBottom, paint);
		}
		//-----------------------------------------------------
		if(PreferencesActivity.mMarkAxes != 0) {
			// Second ticks use palette color 255 at alpha 192.
			int color = spect.getColorScheme().mPalette[255];
			color = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color));
			paint.setColor(color);
			paint.setStrokeWidth(0);
			paint.setAntiAlias(false);
			int[] oneSecTickMarks = spect.getOneSecTickMarks();
			if(oneSecTickMarks != null && oneSecTickMarks.length >= 2) {
				int oneSecTickMarkSpacing = oneSecTickMarks[1]-oneSecTickMarks[0];
				int minPixBetween = 20;
				int jump = 1;
				// Tick stride doubles until spacing times stride reaches 20 px: 6 px spacing gives
				// 6, 12, 24 and a stride of 4.
				for(int t=oneSecTickMarkSpacing; t<minPixBetween; t*=2) {
					jump*=2;
				}
				// First tick at or after this panel's start; a negative result encodes the
				// insertion point.
				int t = Arrays.binarySearch(oneSecTickMarks, scrollPosThisPanel);
				if(t < 0) {
					t = -t-1;
				}
				// Moving to a multiple of the stride keeps the same ticks chosen in every panel.
				int overrun = t%oneSecTickMarks.length;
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
		// Uses its own Paint, so the shared paint's state is left untouched.
		Paint paint = new Paint();
		int color = spect.getColorScheme().mPalette[255];		//Get the color used for the spectrogram,
		color = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color)); //but make it partially transparent so it fades into the background
		paint.setColor(color);
		paint.setStrokeWidth(0);				 				//A width of zero produces a one pixel hairline

		int left = mSpectrogramBounds.left;
		int right= mSpectrogramBounds.right;
		int y;
		// Lines are taken every step entries, as set by the spectrogram's bin step.
		int step = spect.getBinStep();
		if(PreferencesActivity.mUseUpsideDownUI == false) {
			for(int i=0; i < mSpectrogramFreqAxisLines.length; i+=step) {
				// Offsets count up from the panel bottom; in the upside-down branch they count
				// down from the panel top.
				y = panelBottom - mSpectrogramFreqAxisLines[i];
				canvas.drawLine(left, y, right, y, paint);
			}
			if(mFreqAxisLabelCv != null) {
				// Labels are drawn at the panel's top-left corner, or against its right edge when
				// upside down.
				canvas.drawBitmap(mFreqAxisLabelCv.mBM, 0, panelTop, null);
			}
			if((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) && mIntensityLegendCv != null) {
				if(panelId == 0) {													//Put the intensity legend on the first panel
					// Only the first panel gets the legend, placed directly above it, or directly
					// below when upside down.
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
			if((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) && mIntensityLegendCv != null) {
				if(panelId == 0) {													//Put the intensity legend on the first panel
					canvas.drawBitmap(mIntensityLegendCv.mBM, 0, panelBottom+1, null);
				}
			}
		}
	}

	//---------------------------------------------------------
	public void resetPlaybackMarkerPos()
	{
		// -999999 makes the next playback draw recompute the marker from the playback position.
		mPlaybackMarkerPos = -999999;
	}

	//---------------------------------------------------------
	public void scrollPlayback()	//Keep invalidating the spectrogram while playback runs
	{
		// Sets the mode directly rather than through setNextDrawMode, so the paused-layout changes
		// are not applied and the timer is not touched.
		mNextDrawMode = NextDrawMode.PLAYBACK;
		resetPlaybackMarkerPos();
		(new Thread(new Runnable() {
			public void run() {
				// The thread posts a spectrogram repaint to the UI thread every 10 ms and ends
				// when the owner leaves both playing states.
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
		// Returns true when something moved; only the paused state acts.
		boolean result = false;
		boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;
		if(mOwner.getState() == MainActivity.State.PAUSED) {
			if(mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				Spectrogram spect = mRecording.getSpectrogram();
				if(spect == null || spect.empty()) {
					return result;
				}
				// Scroll mode scrolls by the finger distance, reversed when upside down; a failed
				// scroll cancels any pending fling message, which ends the fling chain.
				if(spect.scroll(rightSideUp ? distX : -distX, mSpectrogramBounds.width())) {
					invalidateCarefully(mSpectrogramBounds);
					result = true;
				} else {
					// A failed scroll cancels any pending fling message, which
					// stops the fling chain.
					mHandler.removeMessages(HANDLER_MSG_FLING);
				}
			} else if(mOwner.getTouchMode() == MainActivity.TouchMode.MOVE) {
				// Move mode needs a real touch position; fling passes -1, so flinging never moves
				// playback.
				if(x >= 0) {
					Spectrogram spect = mRecording.getSpectrogram();
					if(spect == null || spect.empty()) {
						return result;
					}
					//---------------------------------
					int scrollPos = spect.getScrollPos();
					// Playback goes to the column under the finger, scaled by the bin count minus
					// one as in setPlayBackPosFromPixel.
					int spectLocation = scrollPos + x;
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

	private void fling(int velocityX, int velocityY)
	{
		// Flings only act while paused and in scroll mode.
		if(mOwner.getState() == MainActivity.State.PAUSED) {
			if(mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
				// Divisor that turns velocity into pixels: a larger inverse-sensitivity preference
				// gives a smaller divisor and longer steps, e.g. max 100, min 10 and preference 30
				// give 80, so 2000 px/s scrolls 25 px.
				float flingSensitivity = (PreferencesActivity.MAX_INV_FLING_SENSITIVITY-PreferencesActivity.mInvFlingSensitivity+PreferencesActivity.MIN_INV_FLING_SENSITIVITY);
				boolean success = scroll(-1, -1, Math.round(velocityX/flingSensitivity), Math.round(velocityY/flingSensitivity));
				if(success) {
					// Keeps re-posting while either velocity is above the divisor, each step 10%
					// slower: 2000 falls below 80 after about 31 steps, roughly 1.5 s at 50 ms.
					if(Math.abs(velocityX) > flingSensitivity || Math.abs(velocityY) > flingSensitivity) {
						// Compound assignment to an int truncates the reduced velocity.
						velocityX *= 0.9;
						velocityY *= 0.9;
						mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_FLING, velocityX, velocityY), FLING_DELAY);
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


	private void processTapInSlowMsg(int x, int y, int numTaps)
	{
		// Static flag, so the choice survives view recreation.
		mShowSlowMsg = !mShowSlowMsg;
	}

	private void processTapInRecordingTimeMsg(int x, int y, int numTaps) {
		// Static flag, so the choice survives view recreation.
		mShowRecordingTimeMsg = !mShowRecordingTimeMsg;
	}

	private void processTapInBeats(int x, int y, int numTaps) {
		// Acts only while recording. The left half lowers the detection threshold and the right
		// half raises it, by one step per tap; upside down the halves swap.
		final boolean rightSideUp = !PreferencesActivity.mUseUpsideDownUI;

		final int xL = x - mBeatsBounds.left;
		final int xR = mBeatsBounds.right - x;
		final int yT = y - mBeatsBounds.top;
		final int yB = mBeatsBounds.bottom - y;

		if (mOwner.getState() == MainActivity.State.PAUSED) {

		}
		else if (mOwner.getState() == MainActivity.State.RECORDING_FOREVER ||
				mOwner.getState() == MainActivity.State.RECORDING_TO_END) {
			// Halves are measured from the left edge of the beats region.
			final boolean tapInLeftHalf = xL < mBeatsBounds.width() / 2;
			if (tapInLeftHalf) {
				// At 1.01 or below, or at 3.0 or above, the tap is refused and the red flash is
				// shown instead.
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
			// Same scheme for the history time scale: left half decreases, right half increases,
			// one step per tap.
			final boolean tapInLeftHalf = xL < mIntegratedSpectraBounds.width() / 2;
			if (tapInLeftHalf) {
				// Limits are 1 at the low end and 0x40000000 at the high end; a tap past either
				// triggers the red flash.
				if (mRecording.getLevelHistoryTimeScale() <= 1) {
					mFlash = Flash.FLASH3;
					mFlashError = true;
				}
				else
					mRecording.changeIntegratedSpectraHistoryTimeScale(rightSideUp ? -numTaps : numTaps);
			}
			else {
				// The upper limit is 2^30.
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
			// One to three taps have the same effect here.
			if (numTaps == 1 || numTaps == 2 || numTaps == 3) {
				// The outer quarters change the time scale, left with false and right with true
				// (swapped upside down); a successful change clears the plotting buffer.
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
					// The middle half changes the amplitude scale: the upper half passes true and
					// the lower half false. A tap exactly on the center line does nothing.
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
			// Left half and right half change the gain in opposite directions, one step per tap.
			final boolean tapInLeftHalf = xL < mSpectrumBounds.width() / 2;
			if (tapInLeftHalf) {
				// Limits depend on spectrum type: dB types stop at mMaxMaxDB or mMinMaxDB, others
				// at an inverse gain of 2^30 or 1; a refused tap shows the red flash.
				if ((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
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
				if ((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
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

		// Paused, in scroll or move mode: one tap moves playback, two select all, three clear the
		// selection.
		if (mOwner.getState() == MainActivity.State.PAUSED) {
			if (mOwner.getTouchMode() == MainActivity.TouchMode.SCROLL) {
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
			// While recording the spectrogram adjusts gain exactly like the spectrum panel.
			final int xL = x - mSpectrogramBounds.left;
			final boolean tapInLeftHalf = xL < mSpectrogramBounds.width() / 2;
			if (tapInLeftHalf) {
				if ((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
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
				if ((PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_DB || PreferencesActivity.mSpectrumType == Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB)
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
			// During playback a single tap in scroll or move mode moves playback to the touched
			// point.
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
	 * Every touch cancels a running fling. ACTION_UP clears all gesture flags and the grabbed
	 * selection end and cuts any flash to its last stage. ACTION_MOVE after a long press feeds the
	 * drag tracker before the event goes to the gesture detector.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mHandler.removeMessages(HANDLER_MSG_FLING);

		Logger.indent(1);

		// A new touch starts without the double-tap flag; onDoubleTap sets it again if this touch
		// completes one.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDoubleTapReceived = false;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			mTripleTapReceived = false;
			mDoubleTapReceived = false;

			mTripleTapLongPressReceived = false;
			mDoubleTapLongPressReceived = false;
			mLongPressReceived = false;
			mSelectionDragEnd = -1;

			// Jumping to FLASH4 makes the next draw end the flash.
			if (mFlash != Flash.OFF)
				mFlash = Flash.FLASH4;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Drag tracking only starts after onLongPress has set one of the flags.
			if (mLongPressReceived || mDoubleTapLongPressReceived || mTripleTapLongPressReceived)
				trackLongPressDrag(event);
		}

		Logger.indent(-1);

		// The gesture detector gets every event after the flags above are updated, so its
		// callbacks see the new state.
		return mGestureDetector.onTouchEvent(event);
	}
	
	private void trackLongPressDrag(MotionEvent event) {
		// Acts only while paused in scroll mode with a non-empty spectrogram and a player.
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
						// Plain long press: the finger sets or drags a selection using the same
						// panel mapping as setPlayBackPosFromPixel.
						if (mLongPressReceived) {
							final int spectrogramHeight = spectrogram.getHeight();
							final int spectrogramDrawnHeight = Math.max(spectrogramHeight, PreferencesActivity.mMinSpectrogramHeight);
							final int numPanelsOnScreen = mSpectrogramBounds.height() / (spectrogramDrawnHeight);
							final int panelId = !PreferencesActivity.mUseUpsideDownUI ? yT / (spectrogramDrawnHeight) : numPanelsOnScreen - 1 - (yT / (spectrogramDrawnHeight));
							final int panelWidth = mSpectrogramBounds.width();
							final int scrollPos = spectrogram.getScrollPos();
							// Column under the finger, as in setPlayBackPosFromPixel but without
							// the playback scaling.
							final int eventPos = rightSideUp ? ((panelId * panelWidth) + scrollPos + xL) : ((panelId * panelWidth) + scrollPos + xR);

							int[] selection = spectrogram.getSelection();
							// Without a selection, a one-column selection starts at the finger.
							if (selection[0] == -1) {
								selection[0] = eventPos;
								selection[1] = eventPos + 1;
							}
							else {
								// The first move within 50 px of an end grabs that end: selection
								// 100..300 and the finger at 290 grab the end, which becomes 291.
								// Farther away, the selection restarts at the finger.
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
								// Dragging one end past the other swaps them and switches which
								// end is held.
								if (selection[1] <= selection[0]) {
									final int temp = selection[0];
									selection[0] = selection[1];
									selection[1] = temp;
									mSelectionDragEnd = mSelectionDragEnd == 0 ? 1 : 0;//flip flop
								}
								if (selection[1] == selection[0])
									++selection[1];
							}

							// Clamped to the trim end; an empty result becomes -1,-1, the empty
							// selection.
							final int[] trim = spectrogram.getTrim();
							if (selection[0] >= trim[1])
								selection[0] = trim[1] - 1;
							if (selection[1] > trim[1])
								selection[1] = trim[1];
							if (selection[1] == selection[0]) {
								selection[1] = -1;
								selection[0] = -1;
							}

							spectrogram.setSelection(selection[0], selection[1]);

							// During a flash the flash's own redraws repaint, so an extra repaint
							// is skipped.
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

							// Double-tap long press selects from the playback position to the
							// finger; dividing by the bin count minus one undoes the scaling
							// applied when playback was moved.
							int playbackPos = playback.getCurrentPosition();
							playbackPos /= mRecording.getNumSpectrumBins() - 1;
							// The start is kept below the last recorded column, or below the
							// bitmap width once looped.
							int selectionStart = Math.min(playbackPos, eventPos);
							if (!spectrogram.getLooped()) {
								if (selectionStart >= spectrogram.getNextSpectrumPos())
										selectionStart = spectrogram.getNextSpectrumPos() - 1;
							}
							else {
								if (selectionStart >= spectrogram.getWidth())
									selectionStart = spectrogram.getWidth() - 1;
							}
							// The end is exclusive, one past the larger position, clamped to the
							// recorded columns or the bitmap width.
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
		// A new touch stops a running fling and clears the plain long-press flag.
		mHandler.removeMessages(HANDLER_MSG_FLING);
		mLongPressReceived = false;

		//Record the timing of TapDown relative to previous TapUp
		mTapUpToTapDownTime = System.currentTimeMillis() - mTimeOfLastTapUp;
		// A gap shorter than the platform double-tap timeout marks this touch as following quickly
		// after the previous tap.
		mLastTapUpToTapDownWasShort = mTapUpToTapDownTime < ViewConfiguration.getDoubleTapTimeout();

		// A quick touch that has not already completed a double tap counts as a triple tap, so any
		// pending double-tap action is cancelled.
		mTripleTapReceived = !mDoubleTapReceived && mLastTapUpToTapDownWasShort;
		if (mTripleTapReceived)
			mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);

		// The first touch dismisses the splash.
		hideSplashScreen();

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling replaces any pending fling steps.
		mHandler.removeMessages(HANDLER_MSG_FLING);
		mLongPressReceived = false;
		if (mOwner.getState() == MainActivity.State.PAUSED) {
			// GestureDetector reports scroll distance as previous minus current position, opposite
			// in sign to velocity, so the velocity is negated to scroll the same way.
			fling(Math.round(-velocityX), Math.round(-velocityY));
			Logger.indent(-1);
			return false;
		}
		Logger.indent(-1);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		mHandler.removeMessages(HANDLER_MSG_FLING);

		// Long presses only act while paused.
		if(mOwner.getState() != MainActivity.State.PAUSED) {
			Logger.indent(-1);
			return;
		}

		// Classifies the long press by the taps before it: after a double tap, after a quick extra
		// tap (triple), or plain.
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

		// The flash starts at FLASH1, giving two blinks whose color shows the long-press kind;
		// with an empty recording the flags are still set but nothing flashes.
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
		// Scroll input is only used while paused.
		if(mOwner.getState() == MainActivity.State.PAUSED) {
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
		// Stops any fling as soon as the press is held.
		mHandler.removeMessages(HANDLER_MSG_FLING);
		Logger.indent(-1);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		mDoubleTapReceived = false;
		mDoubleTapLongPressReceived = false;

		// onDown measures the next touch's gap from this time.
		mTimeOfLastTapUp = System.currentTimeMillis();

		Logger.indent(-1);
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		mLogger.v(1, "onSingleTapConfirmed", mTapUpToTapDownTime+" "+ViewConfiguration.getDoubleTapTimeout());
		mHandler.removeMessages(HANDLER_MSG_FLING);
		mDoubleTapReceived = false;
		// A quick tap after a double tap is the third tap, so the action runs at the stored
		// double-tap location.
		mTripleTapReceived = mLastTapUpToTapDownWasShort;

		// The pending double-tap message is removed so only the triple action runs.
		if(mTripleTapReceived) {
			mLogger.v(0, "onSingleTapConfirmed", "mTripleTapReceived");
			mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
			processTripleTapConfirmed(mDoubleTapLocX, mDoubleTapLocY);
		}
		else {
			final int x = Math.round(event.getX());
			final int y = Math.round(event.getY());
			// Regions are checked in fixed order and the first match wins: the two message areas,
			// then beats, integrated spectra, waveform, spectrum and spectrogram.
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

		// Two double taps within 1.5 times the double-tap timeout (450 ms for a 300 ms timeout)
		// count as a triple tap.
		final long currentTime = System.currentTimeMillis();
		final long interval = currentTime - mTimeOfLastDoubleTap;
		mTimeOfLastDoubleTap = currentTime;
		// Two double taps in quick succession are treated as a triple tap
		if(interval < 1.5 * ViewConfiguration.getDoubleTapTimeout()) {
			mLogger.v(0, "onDoubleTap", "double-doubleTap received");
			mHandler.removeMessages(HANDLER_MSG_DOUBLE_TAP);
			mTripleTapReceived = true;
			processTripleTapConfirmed(mDoubleTapLocX, mDoubleTapLocY);
		}
		else {
			mDoubleTapReceived = true;
			// The double-tap position is stored for a later triple tap and sent with the delayed
			// message.
			final int x = mDoubleTapLocX = Math.round(event.getX());
			final int y = mDoubleTapLocY = Math.round(event.getY());
			// The delay matches the triple-tap window, so the double-tap message is only handled once no second
			// double tap has arrived.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_DOUBLE_TAP, x, y), (int)(1.5 * ViewConfiguration.getDoubleTapTimeout()));
		}

		Logger.indent(-1);
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Logs only; returning false leaves the event to the detector.
		mLogger.v(1, "onDoubleTapEvent", " ");
		Logger.indent(-1);
		return false;
	}

	private void processDoubleTapConfirmed(int x, int y) {
		mLogger.v(1, "processDoubleTapConfirmed", " ");
		// Same region order as single taps, minus the message areas, with two taps per action.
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
		// Same region order as double taps, with three taps per action.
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
