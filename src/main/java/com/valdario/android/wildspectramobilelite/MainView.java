package com.valdario.android.wildspectramobilelite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	public static final int REDRAW_METHOD = 1;

	private static Logger mLogger = new Logger("MV");
	
	/**
	 * Field initializers run after the View constructor, so the context is available here. At
	 * density 2.0 a 9-unit size becomes 18 px.
	 */
	public final float mScreenDensityScale = getContext().getResources().getDisplayMetrics().density;
	public final int SPECTROGRAM_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);
	public final int MAINVIEW_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);
	public final int FREQ_AXIS_LABEL_TEXT_SIZE = (int)(8*mScreenDensityScale);
	public final int INTENSITY_LEGEND_TEXT_SIZE = (int)(7*mScreenDensityScale);
	
	private MainActivity mOwner = null;
	private Recording mRecording = null;
	private GestureDetector mGestureDetector = null;
	
	private BitmapCanvas mProcessingRateFactorCv = null;
	private BitmapCanvas mRecordingTimeCv = null;
	private BitmapCanvas mFreqAxisLabelCv = null;
	private BitmapCanvas mIntensityLegendCv = null;
	private Matrix mProcessingRateFactorMatrix = new Matrix();
	private Matrix mRecordingTimeMatrix = new Matrix();
	
	protected CountDownTimer mRecordingRedrawTimer = null;
	protected double mHalfTransformsPerSec = 0;
	protected double mNextSpectrumDrawPos = -1.0;
	protected double mNextSpectrumDrawPosAtInvalidateTime = -1.0;
	protected long mTimeOfLastDrawMS = 0;

	private int mTimeOfLastBlankSpectrogramToast = 0;
	private boolean mNeedToShowBlackSpectrogramToast = true;

	/**
	 * Fling, flash and double-tap work is posted here so it runs on the looper of the thread that
	 * built the view.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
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
					super.handleMessage(msg);
			}
		}
	};

	private static boolean mShowSlowMsg = true;
	private static boolean mShowRecordingTimeMsg = true;

	private static final int HANDLER_MSG_FLING = 1;
	private static final int HANDLER_MSG_FLASH = 2;
	private static final int HANDLER_MSG_DOUBLE_TAP = 4;
	
	private static final long FLING_DELAY = 50;
	private static final long FLASH_DELAY = 50;
	
	public enum InitPhase {BEGIN, STATUS_BAR_OFF, STATUS_BAR_ON, DONE};
	public enum NextDrawMode {PAUSED, RECORDING, PLAYBACK};
	private enum Flash {OFF, FLASH1, FLASH2, FLASH3, FLASH4};
		
	private InitPhase mInitPhase = InitPhase.DONE;
	private NextDrawMode mNextDrawMode = NextDrawMode.PAUSED;
	private Flash mFlash = Flash.OFF;
	private boolean mFlashError = false;
	
	private int mDoubleTapLocX = 0;
	private int mDoubleTapLocY = 0;

	private long mTimeOfLastTapUp = 0;
	private long mTimeOfLastDoubleTap = 0;
	private long mTapUpToTapDownTime = 0;
	private boolean mLastTapUpToTapDownWasShort = false;
	private boolean mDoubleTapReceived = false;
	private boolean mTripleTapReceived = false;
	private boolean mLongPressReceived = false;
	private boolean mDoubleTapLongPressReceived = false;
	private boolean mTripleTapLongPressReceived = false;
	
	private int mMeterWidth = 50;

	private int mMeterHeight = 0;
	private int mSubviewHeight = 0;
	private int mSpectrogramHeight = 0;
	private int mPlaybackMarkerPos = 0;

	private int mSelectionDragEnd = -1;
	
	private Paint mPaint = null;
	private float[] mPts = null;
	private float[] mLinePts = null;
	
	private int[] mSpectrumFreqAxisLines = null;
	private float[] mSpectrumFreqAxisFreqs = null;
	private int[] mSpectrogramFreqAxisLines = null;
	private float[] mSpectrogramFreqAxisFreqs = null;
	
	private final int mProgressBarHeight = 10;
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

	private double[][] mBeatRateHistory = new double[3][100];
	private int mBeatRateHistoryPos = 0;
	private float mDialRangeInBeatsPerSec = 0.0f;
	private float mRadialDialRangeInBeatsPerSec = 0.0f;
	
	private int mNumPanelsToDraw = 0;
	private int mShowSplashScreen = 0;
	
	private float mTooSlowMsgWidth = 0;
	private String mTooSlowMsg = "";
	private int mTooSlowMsgColor = Color.BLACK;
	
	private float mRecordingTimeMsgWidth = 0;
	private String mRecordingTimeMsg = "";
	private int mRecordingTimeMsgColor = Color.BLACK;
	
	private boolean mEraseView = false;
	
	/**
	 * Pairs a bitmap with a canvas drawing into it. The default config is RGB_565, which has no
	 * alpha channel.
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
		
		public int width()
		{
			// Returns -1 when no canvas exists.
			return (mCV != null)? mCV.getWidth(): -1;
		}
		
		public int height()
		{
			return (mCV != null)? mCV.getHeight(): -1;
		}
	};
	
	public MainView(Context context)
	{
		super(context);
		
		mLogger.v(1, "ctor 1", " ");
    	
    	mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
    	setClickable(true);
    	setLongClickable(true);

		Logger.indent(-1);
	}
	
    public MainView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);

    	mLogger.v(1, "ctor 2", " ");
    	
    	mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);
    	mGestureDetector.setOnDoubleTapListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
    	setClickable(true);
    	setLongClickable(true);
    	
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.DEFAULT);

        // The UI scalar maps linearly onto the text factor: 0 gives 0.5, 1 gives 1.0, 2 gives 1.5.
        mPaint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f));
        // A sample string sizes the bitmap for the widest expected message.
        mTooSlowMsgWidth = mPaint.measureText("0.00x, 00/00");
    	// Two pixels of padding are added on each side of the text width and height.
    	mProcessingRateFactorCv = new BitmapCanvas(2+(int)mTooSlowMsgWidth+2, 2+(int)((float)MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f)+2.0f));

        mRecordingTimeMsgWidth = mPaint.measureText("000.0s/000.0s");
    	mRecordingTimeCv = new BitmapCanvas(2+(int)mRecordingTimeMsgWidth+2, 2+(int)((float)MAINVIEW_MSG_TEXT_SIZE*(0.5f + PreferencesActivity.mUIScalar/2f)+2.0f));
    	
		Logger.indent(-1);
	}
	
    public void setOwner(MainActivity owner){mOwner = owner;}
    public void setRecording(Recording recording){mRecording = recording;}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		mLogger.v(1, "onSizeChanged", mInitPhase+":    "+oldw+" "+oldh+"  ,  "+w+" "+h);
    	super.onSizeChanged(w, h, oldw, oldh);

    	// A zero width or height is ignored. Layout and buffers are rebuilt only for a real size.
    	if (w == 0 || h == 0)
    	{
    		Logger.indent(-1);
    		return;
    	}

        eraseView();
        
        // This requires setOwner to have been called before the first nonzero size change.
        boolean currentlyRecording = (mOwner.getState() == MainActivity.State.RECORDING_FOREVER
        		|| mOwner.getState() == MainActivity.State.RECORDING_TO_END);
        setup(currentlyRecording);
        // Re-applying the current draw mode lets it pick up the new layout made by setup.
        setNextDrawMode(mNextDrawMode);

        if (mRecording != null)
        	mRecording.remakeBufferForPlotting(getWaveformWidth());

        Logger.indent(-1);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec sizes are taken as given, whatever the measure mode. The minimum sizes are read
        // only for logging.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int wMin = getSuggestedMinimumWidth();
        int hMin = getSuggestedMinimumHeight();
        mLogger.v(1, "onMeasure", ""+widthMeasureSpec+" "+heightMeasureSpec+"    "+wMin+" "+hMin+"    "+w+" "+h);

        setMeasuredDimension(w, h);
        
        Logger.indent(-1);
    }

	@Override
    protected void onDraw(Canvas canvas)
    {
		try
		{
	    	Rect clipBounds = canvas.getClipBounds();
	    	
	    	// The erase flag is consumed by one draw. eraseView sets it and requests a redraw.
	    	if (mEraseView)
	    	{
	    		canvas.drawColor(Color.WHITE);
		    	mEraseView = false;
	    	}

			// A flash frame takes over the whole draw when drawFlash returns true. Nothing else is
			// painted on that pass.
			if (mFlash != Flash.OFF)
				if (drawFlash(canvas))
					return;

			// Splash state 1 is drawn once and moves to 2, which keeps showing the splash. Any
			// other nonzero value falls through to normal drawing.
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

	    	if (mNextDrawMode == NextDrawMode.RECORDING)
	    	{
	    		// The background is cleared only when the meter is on and beats, integrated
	    		// spectra, waveform and spectrum are all off. The spectrogram flag is not part of
	    		// this test.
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
	    		// The slow-processing and recording-time overlays sit on the spectrogram, so they
	    		// are drawn only when it is shown.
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
	    		if (PreferencesActivity.mShowSpectrogram != 0)
	    		{
	    			drawSpectrogramPlayback(canvas);
	    			
			        if (Rect.intersects(clipBounds, mProgressBarBounds))
			        	drawFractionSpectrogramCalculatedProgressBar(canvas);
	    		}
	    	}
	    	else if (mNextDrawMode == NextDrawMode.PAUSED)
	    	{
	    		mPaint.setColor(Color.WHITE);
	        
	            // Only the clip rectangle is whitened, so a partial invalidation repaints just its
	            // own region.
	            canvas.drawRect(clipBounds, mPaint);
	    		
	            if (PreferencesActivity.mShowSpectrogram != 0 && Rect.intersects(clipBounds, mSpectrogramBounds))
	    			drawSpectrogramPaused(canvas, -999999);
	        	
	            if (Rect.intersects(clipBounds, mProgressBarBounds))
	            	drawFractionSpectrogramCalculatedProgressBar(canvas);
	    	}
		}
		catch (Exception e)
		{
			MainActivity.dumpException(e);
		}
    }

	public void flash()
    {
    	mFlash = Flash.FLASH3;
    }
    
    // Advances the estimated draw position by the elapsed time and reports whether it moved to a new spectrum column.
    private boolean hasSpectrogramAdvancedAtInvalidateTime()
    {
		if (mRecording == null)
			return false;
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if (spectrogram == null)
			return false;
	    int recordingPos = spectrogram.getNextSpectrumPos();
	    long currTimeMS = System.currentTimeMillis();
	    // On the first call elapsed time counts as zero, so the estimate starts where it stands
	    // instead of jumping by the whole clock value.
	    if (mTimeOfLastDrawMS == 0)
	    	mTimeOfLastDrawMS = currTimeMS;
	    long timeSinceLastDrawMS = currTimeMS-mTimeOfLastDrawMS;
	    // Elapsed milliseconds become fractional spectrum columns: at 20 half transforms per
	    // second one column takes 50 ms, so 125 ms gives 2.5. With a rate of 0 the divisor is
	    // Infinity and nothing advances.
	    double numHalfTransformsTranspired = ((double)timeSinceLastDrawMS)/(1000.0/mHalfTransformsPerSec);

        int prevSpectrumDrawPos = (int)Math.round(mNextSpectrumDrawPosAtInvalidateTime);
	    mNextSpectrumDrawPosAtInvalidateTime += numHalfTransformsTranspired;
	    // The estimate may never run more than half a column past the last computed spectrum. It
	    // is pulled back in whole steps so its fractional part survives.
	    while (mNextSpectrumDrawPosAtInvalidateTime > recordingPos+0.5)
    		mNextSpectrumDrawPosAtInvalidateTime -= 1.0;
        int nextSpectrumDrawPos = (int)Math.round(mNextSpectrumDrawPosAtInvalidateTime);
        return (nextSpectrumDrawPos != prevSpectrumDrawPos);
    }
    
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

    public void invalidateCarefully(Rect dirtyRect)
    {
    	if (mNextDrawMode == NextDrawMode.RECORDING)
    	{
			// While recording, a partial redraw is only requested when the rounded column estimate
			// has changed. This holds repaints to the spectrogram's own rate.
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
    
    public void eraseView()
    {
    	mEraseView = true;
    	invalidateCarefully();
    }
    
    private int determineFrequencyAxisLabelWidth(float textSize)
    {
        Paint markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setTextSize(textSize);
        
        // The sample label fixes the widest frequency label. Two pixels are added on each side, so
        // text 40 px wide gives 44.
        int maxTextWidth = Math.round(markerPaint.measureText("00.0kHz"));
        
        return 2+maxTextWidth+2;
    }
}
