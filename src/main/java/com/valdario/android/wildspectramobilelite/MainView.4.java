package com.valdario.android.wildspectramobilelite;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.View;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	private static Logger mLogger = new Logger( "MV" );

	/**
	 * These flags are static, so every MainView shares them.
	 */
	private static boolean mShowSlowMsg = true;
	private static boolean mShowRecordingTimeMsg = true;

	///////////////////////////////////////////////////////////////////////////
	/// Drawing constants
	///////////////////////////////////////////////////////////////////////////

	public final int MAINVIEW_MSG_TEXT_SIZE = (int)(9*mScreenDensityScale);

	///////////////////////////////////////////////////////////////////////////
	/// External references
	///////////////////////////////////////////////////////////////////////////

	private MainActivity mOwner = null;
	private Recording mRecording = null;

	///////////////////////////////////////////////////////////////////////////
	/// Drawing members
	///////////////////////////////////////////////////////////////////////////

	private BitmapCanvas mProcessingRateFactorCv = null;
	private BitmapCanvas mRecordingTimeCv = null;

	private Matrix mProcessingRateFactorMatrix = new Matrix();
	private Matrix mRecordingTimeMatrix = new Matrix();

	protected double mHalfTransformsPerSec = 0;

	private Flash mFlash = Flash.OFF;
	private boolean mFlashError = false;
	private boolean mLongPressReceived = false;
	private boolean mDoubleTapLongPressReceived = false;
	private boolean mTripleTapLongPressReceived = false;

	private int mMeterHeight = 0;

	private Paint mPaint = null;

	///////////////////////////////////////////////////////////////////////////
	/// Layout members (geometry)
	///////////////////////////////////////////////////////////////////////////

	private Rect mTooSlowMsgBounds;

	private Rect mRecordingTimeMsgBounds;

	private Rect mMeterBounds;

	private Rect mWaveformBounds;

	private Rect mSpectrogramBounds;

	private Rect mProgressBarBounds;

	private int mNumPanelsToDraw;

	///////////////////////////////////////////////////////////////////////////
	/// Status members
	///////////////////////////////////////////////////////////////////////////

	private int mShowSplashScreen; // 2 = splash complete

	private String mTooSlowMsg;
	private int mTooSlowMsgColor;

	private String mRecordingTimeMsg;
	private int mRecordingTimeMsgColor;

	///////////////////////////////////////////////////////////////////////////
	/// Getters and Setters
	///////////////////////////////////////////////////////////////////////////

	public int getWaveformWidth()
	{
		return mWaveformBounds.width();
	}

	public Rect getSpectrogramBounds()
	{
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
		// A value of 2 is set only once the splash has been drawn in full.
		return mShowSplashScreen==2;
	}

	public void setTooSlowMsg(String msg, int color)
	{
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
		mHalfTransformsPerSec = halfTransformPerSec;
	}

	///////////////////////////////////////////////////////////////////////////
	/// Type definitions
	///////////////////////////////////////////////////////////////////////////

	private enum Flash { OFF, FLASH1, FLASH2, FLASH3, FLASH4 }

	/**
	 * Pairs a bitmap with a canvas that draws into it. The default RGB_565 config has no alpha
	 * channel.
	 */
	public static class BitmapCanvas
	{
		Bitmap mBM = null;
		Canvas mCV = null;
		public BitmapCanvas(int w, int h)
		{
			mBM = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			mCV = new Canvas(mBM);
		}
		public BitmapCanvas(int w, int h, Bitmap.Config config)
		{
			mBM = Bitmap.createBitmap(w, h, config);
			mCV = new Canvas(mBM);
		}

		public int width()
		{
			// -1 reports a missing canvas.
			return mCV!=null ? mCV.getWidth() : -1;
		}

		public int height()
		{
			return mCV!=null ? mCV.getHeight() : -1;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/// Static layout helpers
	///////////////////////////////////////////////////////////////////////////

	public static int determineMaxSpectrogramHeight(int viewHeight, int numBins)
	{
		// Each panel that is shown reserves 50 px. For example, 480 px with both shown and 512
		// bins gives min(380, 512) = 380.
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
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if( spectrogram != null )
		{
			spectrogram.setSelection(selectionStart, selectionEnd);
			invalidateCarefully(mSpectrogramBounds);
		}
	}

	public void selectAll()
	{
		Spectrogram spectrogram = mRecording.getSpectrogram();
		if( spectrogram != null )
		{
			int[] trim = spectrogram.getTrim();
			// Select all covers the trimmed range, not the whole recording.
			select(trim[0], trim[1]);
		}
	}

	public void selectNone()
	{
		select(-1, -1);
	}

	/**
	 * Spectrogram panels are stacked vertically, and each panel continues the columns of the one
	 * above. The column under the touch is panelId*panelWidth + scrollPos + offset within the
	 * panel.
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
			// Integer division drops a partial panel. With a height of 300 and a drawn height of
			// 100 there are 3 panels, and a touch 150 px down is panel 1.
			int numPanelsOnScreen = mSpectrogramBounds.height() / spectrogramDrawnHeight;

			// Determine which panel is pointed at
			int panelId;
			// The upside-down view is rotated 180 degrees, so panels count from the bottom and x
			// is measured from the right edge.
			if( !PreferencesActivity.mUseUpsideDownUI )
				panelId = yT / spectrogramDrawnHeight;
			else
				panelId = numPanelsOnScreen - 1 - yT / spectrogramDrawnHeight;

			// Calculate the relative position (from left of the spectrogram) of the pixel pointed at in the spectrogram panel
			int panelWidth = mSpectrogramBounds.width();
			int scrollPos = spectrogram.getScrollPos();

			int newPlaybackPos;
			if( !PreferencesActivity.mUseUpsideDownUI )
				newPlaybackPos = panelId * panelWidth + scrollPos + xL;
			else
				newPlaybackPos = panelId * panelWidth + scrollPos + xR;

			// Scale that value by the number of spectrum bins
			newPlaybackPos *= mRecording.getNumSpectrumBins()-1;
			// The column is multiplied by numSpectrumBins-1 before it is passed on. For example,
			// panel 1 with width 400, scroll 50 and xL 30 gives column 480, and with 257 bins
			// 480*256 = 122880.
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
			titleTextSize = 36.0f*screenDensityScale;
			// The size shrinks before the first measurement, so the largest title used is
			// 32.4*density, not 36*density. Each further pass shrinks it by another 10 %.
			do
			{
				titleTextSize = (float)(titleTextSize * 0.9);
				paint.setTextSize(titleTextSize);
				textWidth = paint.measureText(text);
			}
			while( textWidth > width - 10 ); // shrink until the title fits the width

			// Measure the contact line
			text = "sam@author.example        http://author.example";
			textSize = titleTextSize * 0.5f;
			paint.setTextSize(textSize);
			// Contacts go on one line only if they fit with the same 10 px margin as the title.
			textWidth = (float)Math.round(paint.measureText(text));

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
			// The title starts a quarter of the way down. It moves up if the title block (about
			// 200 px for a 40 px portrait title with one contact line) would reach the PLEASE
			// block, which takes (0.4*40+5)*3.5, about 74 px above the bottom.
			if( lineVerticalPos + titleRequiredVerticalSpace > height - pleaRequiredVerticalSpace )
				lineVerticalPos = height - pleaRequiredVerticalSpace - titleRequiredVerticalSpace;
			// This lower bound is applied last, so on a very short view it wins and the title may
			// overlap the PLEASE block.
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
				// The int += float assignment truncates, dropping fractional pixels at every line
				// step.
				bmcvTemp.mCV.drawText( text, halfWidth - textWidth/2, lineVerticalPos += 10.0f+textSize, paint );
			}

			///////////////////////////////
			textSize = (float)(textSize * 0.5);
			paint.setTextSize(textSize);

			// Retrieve package version
			PackageManager pm = mOwner.getPackageManager();
			PackageInfo pi;
			text = " ";
			// If the lookup throws, the version line stays " ". It still takes its vertical step,
			// so the lines below keep their positions.
			try
			{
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
			// When the contacts take two lines, the author line gets one extra text-size gap above
			// it.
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
			// The PLEASE block is anchored to the bottom and does not depend on the title
			// position. Its three following lines each step down by 5+textSize.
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
				Matrix mRotationMatrix = new Matrix();
				// A 180-degree rotation about the centre maps the full-size bitmap back onto the
				// same area of the view.
				mRotationMatrix.setRotate( 180, width/2.0f, height/2.0f );
				canvas.drawBitmap(bmcvTemp.mBM, mRotationMatrix, null);
			}

			// Restore the paint settings used by the rest of MainView's drawing
			mPaint.setTypeface(Typeface.DEFAULT);
			// mPaint is shared, so message drawing elsewhere expects this size back. With a UI
			// scalar of 1 the factor is 1.0, and with 3 it is 2.0.
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			paint.setAntiAlias(false); // turn OFF for speed!

			// This is reached only if drawing succeeded. After an out-of-memory error the state is
			// left unchanged.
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
		// An empty message means no warning panel is drawn at all.
		if( mTooSlowMsg.equals("") )
			return;

		Paint paint = mPaint;

		if( !PreferencesActivity.mUseUpsideDownUI )
		{
			paint.setColor( Color.WHITE );
			canvas.drawRect( mTooSlowMsgBounds, paint );
			paint.setColor( mTooSlowMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			canvas.drawText( mTooSlowMsg, mTooSlowMsgBounds.left+2, mTooSlowMsgBounds.top+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
		}
		else // upside-down
		{
			// Upside-down, the message is drawn at the bitmap's own origin and then placed on the
			// view through mProcessingRateFactorMatrix. The 2 px inset matches the normal branch.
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
			mRecordingTimeCv.mCV.drawColor( Color.WHITE );
			paint.setColor( mRecordingTimeMsgColor );
			paint.setAntiAlias(true);
			paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f));
			mRecordingTimeCv.mCV.drawText( mRecordingTimeMsg, 2, 2+MAINVIEW_MSG_TEXT_SIZE*(PreferencesActivity.mUIScalar/2.0f+0.5f), paint );
			paint.setAntiAlias(false);
			canvas.drawBitmap(mRecordingTimeCv.mBM, mRecordingTimeMatrix, null);
		}
	}

	/**
	 * Each call draws one stage of a flash and advances FLASH1, FLASH2, FLASH3, FLASH4, then OFF.
	 * The return value is true while the flash has stages left.
	 */
	private boolean drawFlash(Canvas canvas)
	{
mLogger.v( 1, "drawFlash A", mFlash+" " );

		Flash flash = Flash.FLASH4;
		// Only FLASH1 and FLASH3 are coloured. OFF, FLASH2 and FLASH4 paint white, so a flash
		// shows as two coloured blinks separated by white.
		if( mFlash != Flash.FLASH1 && mFlash != Flash.FLASH3 )
		{
			canvas.drawColor( Color.WHITE );
		}
		else
		{
			// The first matching flag sets the colour, so an error outranks any press flag.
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

		// Every stage except FLASH4 posts message 2 to be handled 50 ms later. The stage after
		// FLASH4 is therefore drawn without a further message.
		if( mFlash!=Flash.FLASH4 )
			mHandler.sendMessageDelayed( mHandler.obtainMessage( 2 ), 50 ); // schedule the next flash stage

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

		// mFlashError was cleared on the way to OFF, so a later flash starts without the error
		// colour.
		return mFlash != Flash.OFF; // return Off===false, any others===true
	}

	private void drawProgressBar(Canvas canvas, double progress, int color)
	{
		double ratio;
		Paint paint = mPaint;
		int width = mProgressBarBounds.right - mProgressBarBounds.left;
		ratio = progress;
		// progress is a fraction: 0.25 of a 200 px bar fills 50 px.
		int progressWidth = (int)Math.round(width*ratio);
		Rect r = new Rect( mProgressBarBounds );
		paint.setColor(color);
		// Upside-down, the fill grows from the right edge, so it still appears to grow from the
		// left once the view is rotated.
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
		if( mOwner==null || mRecording==null || mRecording.getSpectrogram()==null )
			return;
		double fractionDone = mRecording.getSpectrogram().getFractionSpectrogramCalculated();
		// The bar is hidden only when the fraction is exactly 1.0.
		if( fractionDone == 1.0 )
			return;
		drawProgressBar( canvas, fractionDone, 0xffff8800 );
	}

	private void drawFractionRecordingFilledProgressBar(Canvas canvas)
	{
		if( mOwner==null || mRecording==null )
			return;
		double fractionFilled = mRecording.getFractionRecordingFilled();
		// A full recording turns the bar red.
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
		// The level is relative to mMaxMaxDB. At 30 of 60 the bar is half the meter height.
		float relativeLevel = levelDB / PreferencesActivity.mMaxMaxDB;
		float scaledLevel = relativeLevel * mMeterHeight;
		float hsv[] = new float[3];
		// The hue runs from 120 (green) when silent to 0 (red) at the maximum, so half level is 60
		// (yellow).
		hsv[0] = 120.0f - relativeLevel * 120.0f;
        hsv[2] = hsv[1] = 1.0f;
		Rect r = new Rect( mMeterBounds );

		// An alpha of 192 keeps whatever is drawn beneath the meter partly visible.
		paint.setColor(Color.HSVToColor(192, hsv));
		// The meter fills from the bottom, or from the top when upside-down.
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
		// For example, 3725 gives "+1h,2m,5s" and 60 gives "+1m,0s". Zero hours and minutes are
		// left out, but seconds are always shown.
		int		hrs = secs / 3600;
		int		mins = (secs - hrs*3600) / 60;
		int		secs2 = secs - hrs*3600 - mins*60;
        String time = "+";
        if( hrs>0 )
            time += hrs+"h,";
        if( mins>0 )
            time += mins+"m,";
        time += secs2 + "s";
		return time;
	}
}
