package com.valdario.android.wildspectramobilelite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	public final int MAINVIEW_MSG_TEXT_SIZE = (int)(9 * mScreenDensityScale);

	private Recording mRecording = null;
	private Paint mPaint = null;
	private Rect mBeatsBounds;

	private double[][] mBeatRateHistory;
	private int mBeatRateHistoryPos;
	private float mDialRangeInBeatsPerSec;
	private float mRadialDialRangeInBeatsPerSec;


	private void drawBeatsLinearDial(Canvas canvas, double[] meanBeatRateHistory, float greatestErr, double[] stddevBeatRateHistory) {
		// Per-hour rate divided by 3600. For example, 18000 gives 5.0 beats per second.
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
		// A stored range of zero counts as unset and takes the new value outright. After that the
		// range moves at most one 10% step per frame toward the target (0.909... is 1/1.1). Inside
		// that band it stays put, so small jitter does not rescale the dial.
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
		// Pixels per second-per-day of clock error. Gaining secs per day shifts the rate by about
		// target*secs/86400 beats/s. For example, width 400, target 5, range 0.01 gives about 2.31
		// px per s/day.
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
			// Ticks are drawn only beyond 1/8 width from centre and 1/8 width from the last drawn
			// tick. The label loop below must use the same test so labels line up with these
			// lines.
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
				
				// Error as a percentage of a day. For example, 60 s gives 0.0694%.
				double percentErr = (double)secs/86400*100;
				String percentText = String.valueOf(DecFmt.d2s(percentErr, 0, 3));
				s = percentText+"%";
				// The leading zero is dropped to narrow the label.
				if (s.startsWith("0."))
					s = s.substring(1);
				canvas.drawText(s, (float)(dialHorCenter+plotPos-paint.measureText(s)/2), dialTop-20, paint);
				canvas.drawText(s, (float)(dialHorCenter-plotPos-paint.measureText(s)/2), dialTop-20, paint);
				
				// Beat rate that gains secs per day, shown on the fast side. For example, target 5
				// and 864 s gives 5/0.99 = 5.0505. The slow side divides by (86400+secs)/86400.
				s = DecFmt.d2s((targetBeatsPerSec)/((86400.0-secs)/86400), 2, 3);
				canvas.drawText(s, (float)(dialHorCenter+plotPos-paint.measureText(s)/2), dialTop-35, paint);
				s = DecFmt.d2s((targetBeatsPerSec)/((86400.0+secs)/86400), 2, 3);
				canvas.drawText(s, (float)(dialHorCenter-plotPos-paint.measureText(s)/2), dialTop-35, paint);
				
				lastPlotPos = plotPos;
			}
		}
		String s = "0s";
		canvas.drawText(s, (float)(dialHorCenter-paint.measureText(s)/2), dialTop-5, paint);
		s = "0%";
		canvas.drawText(s, (float)(dialHorCenter-paint.measureText(s)/2), dialTop-20, paint);
		s = DecFmt.d2s(targetBeatsPerSec, 2, 3);
		canvas.drawText(s, (float)(dialHorCenter-paint.measureText(s)/2), dialTop-35, paint);
		
		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);
		canvas.drawLine(dialHorCenter, dialTop, dialHorCenter, dialBottom, paint);
		final double colorSpacing = 255.0/mBeatRateHistory[0].length;
		for (int secs = 0; secs < mBeatRateHistory[0].length; ++secs) {
			// The walk starts at mBeatRateHistoryPos and wraps round the ring. Entries later in
			// the walk get a stronger colour and are drawn over earlier ones.
			int histPos = (mBeatRateHistoryPos+secs)%mBeatRateHistory[0].length;
			for (int histIdx = 0; histIdx < 3; ++histIdx) {
				int center = (int)Math.round((mBeatRateHistory[histIdx][histPos]-targetBeatsPerSec)*pixelsPerBeatsPerSec);
				// Out-of-range rates are pinned to the dial edge rather than drawn outside it.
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
				// Widths are 9, 6 and 3 px, so each later row stays visible on top of the one
				// before it.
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
			float stddev = (float)(stddevBeatRateHistory[histIdx]*pixelsPerBeatsPerSec);
			// A stroke of twice the stddev in pixels spans one stddev either side of the mean.
			paint.setStrokeWidth(2*stddev);
			canvas.drawLine(bar, dialTop+histIdx*4, bar, dialBottom-histIdx*4, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		// The outline is drawn last so it stays on top of the bars.
		canvas.drawRect(dialLeft, dialTop, dialRight, dialBottom, paint);
		
	}


	private void drawBeatsRadialDial(Canvas canvas, double[] meanBeatRateHistory, float greatestErr, double[] stddevBeatRateHistory) {
		final double targetBeatsPerSec = PreferencesActivity.getTargetBeatRate()/3600.0;

		final boolean[] beatHistoryFull = mRecording.getBeatHistoryFull();

		final float centerX = getWidth()/2.0f;

		final int beatBoundsHeight = mBeatsBounds.bottom - mBeatsBounds.top;

		final Paint paint = mPaint;
		// The scale factor is 0.5+mUIScalar/2. For example, mUIScalar 1 gives 1.0 and 3 gives 2.0.
		paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f+PreferencesActivity.mUIScalar/2f));
		final float textHeight = paint.getTextSize();
		
		// The radius is bounded by the half width less two text heights and by the bounds height
		// less room for the stacked labels above the arc.
		final float radialDialRadius = Math.min(centerX-2*textHeight, beatBoundsHeight-4.25f*2f*textHeight);
		final float radialDialCenterY = mBeatsBounds.bottom - 10;
		float radialDialAngularRange = 180;
		final float radialDialAngularHalfRange = radialDialAngularRange/2f;
		// Six concentric bounds, each 10 px smaller in radius. Index histIdx*2 holds the mean
		// wedge and histIdx*2+1 the stddev wedge for each row.
		final RectF[] radialDialBounds = new RectF[6];
		radialDialBounds[0] = new RectF(centerX-radialDialRadius, radialDialCenterY-radialDialRadius, centerX+radialDialRadius, radialDialCenterY+radialDialRadius);
		radialDialBounds[1] = new RectF(centerX-(radialDialRadius-10), radialDialCenterY-(radialDialRadius-10), centerX+(radialDialRadius-10), radialDialCenterY+(radialDialRadius-10));
		radialDialBounds[2] = new RectF(centerX-(radialDialRadius-20), radialDialCenterY-(radialDialRadius-20), centerX+(radialDialRadius-20), radialDialCenterY+(radialDialRadius-20));
		radialDialBounds[3] = new RectF(centerX-(radialDialRadius-30), radialDialCenterY-(radialDialRadius-30), centerX+(radialDialRadius-30), radialDialCenterY+(radialDialRadius-30));
		radialDialBounds[4] = new RectF(centerX-(radialDialRadius-40), radialDialCenterY-(radialDialRadius-40), centerX+(radialDialRadius-40), radialDialCenterY+(radialDialRadius-40));
		radialDialBounds[5] = new RectF(centerX-(radialDialRadius-50), radialDialCenterY-(radialDialRadius-50), centerX+(radialDialRadius-50), radialDialCenterY+(radialDialRadius-50));
		// Canvas arc angles are degrees clockwise from 3 o'clock. Starting at 180 and sweeping 180
		// covers the upper half, and the target rate sits at 270, straight up.
		final float startAngle = 180;
		
		// Set the range of the dial.  We allow this to increase or decrease by 10%, or to jump by a factor of 10.
		float radialDialRangeInBeatsPerSec = 2.1f*greatestErr;
		// Same hysteresis as the linear dial, plus a tenfold jump when the new range is more than
		// ten times larger or smaller. This lets a large change settle in a few frames instead of
		// dozens of 10% steps.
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
		// Degrees per second-per-day of error. With target 5 and range 0.01 this is 900/864, about
		// 1.04 degrees, so a 5 s/day step is about 5.2 degrees.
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
			float center = ((float)meanBeatRateHistory[histIdx]-(float)targetBeatsPerSec)*radialDialDegreesPerBeatsPerSec;
			if (center < -radialDialAngularHalfRange)
				center = -radialDialAngularHalfRange;
			else if (center > radialDialAngularHalfRange)
				center = radialDialAngularHalfRange;
			float bar = startAngle + radialDialAngularHalfRange + center;
			int color;
			if (histIdx == 0)
				color = Color.argb(255, 255, 0, 0);
			else if (histIdx == 1)
				color = Color.argb(255, 0, 192, 0);
			else
				color = Color.argb(255, 0, 0, 255);
			// A row whose history is not yet full is drawn at a quarter of its alpha.
			if (!beatHistoryFull[histIdx])
				color = Color.argb(Color.alpha(color)/4, Color.red(color), Color.green(color), Color.blue(color));
			paint.setColor(color);
			// Mean wedge half-widths are 0.25, 0.5 and 0.75 degrees for rows 0 to 2.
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
			// A minimum width of 1 to 1.5 degrees keeps a zero or tiny stddev visible.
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
		for (int secs = sliceIncrement; secs <= 100000; secs += sliceIncrement) {
			plotAngle = radialDialDegreesPerSecOfError*secs;
			if (plotAngle > radialDialAngularRange/2)
				break;
			// Faint ticks need more than 4.5 degrees (180/40) from centre and from the previous
			// tick. Labelled ticks need 22.5 degrees (180/8), and only those are kept for the
			// label pass.
			if (plotAngle > radialDialAngularRange/40 && plotAngle-lastPlotAngle2 > radialDialAngularRange/40) {
				final boolean labelThisMark = plotAngle > radialDialAngularRange/8 && plotAngle-lastPlotAngle > radialDialAngularRange/8;
				// setAlpha changes only the alpha of the grey set above.
				paint.setAlpha(labelThisMark ? 255 : 32);
				final float start = startAngle+radialDialAngularHalfRange-plotAngle;
				// A stroked pie wedge spanning plus and minus plotAngle draws both the plus and
				// minus tick radii in one call.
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
			// Angles are measured from the vertical, so sin gives the horizontal offset and cos
			// the height above the centre.
			float xd = (float)Math.abs(Math.sin(plotAngleRad)*radialDialRadius);
			float yd = (float)Math.abs(Math.cos(plotAngleRad)*radialDialRadius);
			// lastLabelY starts huge so the first label is always drawn. Later labels are skipped
			// unless they sit at least three font heights lower, the height of one three-row label
			// block.
			if (lastLabelY-yd < 3*bigFont)
				continue;
			lastLabelY = yd;
			String s = secsToTime(secs);
			canvas.drawText(s, (float)(centerX+xd), (float)(radialDialCenterY-yd-5), paint);
			// The first character of the right-hand label is replaced with a minus sign for the
			// slow side.
			s = "-"+s.substring(1);
			float lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, (float)(centerX-xd-paint.measureText(s)), (float)(radialDialCenterY-yd-5), paint);
			
			double percentErr = (double)secs/86400*100;
			String percentText = String.valueOf(DecFmt.d2s(percentErr, 0, 3));
			s = percentText+"%";
			if (s.startsWith("0."))
				s = s.substring(1);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, (float)(centerX+xd), (float)(radialDialCenterY-yd-5-bigFont), paint);
			canvas.drawText(s, (float)(centerX-xd-paint.measureText(s)), (float)(radialDialCenterY-yd-5-bigFont), paint);
			
			double beatRate = (targetBeatsPerSec)/((86400.0-secs)/86400);
			s = DecFmt.d2s(beatRate, 0, 3);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, (float)(centerX+xd), (float)(radialDialCenterY-yd-5-2*bigFont), paint);
			beatRate = (targetBeatsPerSec)/((86400.0+secs)/86400);
			s = DecFmt.d2s(beatRate, 0, 3);
			if (paint.measureText(s) > lastLabelWidth)
				lastLabelWidth = paint.measureText(s);
			canvas.drawText(s, (float)(centerX-xd-paint.measureText(s)), (float)(radialDialCenterY-yd-5-2*bigFont), paint);
		}
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(MAINVIEW_MSG_TEXT_SIZE*(0.5f+PreferencesActivity.mUIScalar/2f));
		final float newBigFont = paint.getTextSize();
		float xd = 0;
		// The zero label sits at the top of the arc, straight above the centre.
		float yd = radialDialRadius;
		String s = "+0s";
		canvas.drawText(s, (float)(centerX+xd-paint.measureText(s)/2), (float)(radialDialCenterY-yd-5), paint);
		s = "0.0%";
		canvas.drawText(s, (float)(centerX+xd-paint.measureText(s)/2), (float)(radialDialCenterY-yd-5-newBigFont), paint);
		s = DecFmt.d2s(targetBeatsPerSec, 0, 3);
		canvas.drawText(s, (float)(centerX+xd-paint.measureText(s)/2), (float)(radialDialCenterY-yd-5-2*newBigFont), paint);
		paint.setTypeface(Typeface.DEFAULT);
		
		paint.setColor(Color.BLACK);
		canvas.drawLine(centerX, radialDialCenterY, centerX, radialDialCenterY-radialDialRadius, paint);
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		// The outline is drawn last so it stays on top of the wedges and ticks.
		canvas.drawArc(radialDialBounds[0], startAngle, radialDialAngularRange, true, paint);
	}

}
