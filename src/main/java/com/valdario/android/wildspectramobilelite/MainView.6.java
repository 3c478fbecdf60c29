package com.valdario.android.wildspectramobilelite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;

public class MainView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
    public final int MAINVIEW_MSG_TEXT_SIZE = (int) (9 * mScreenDensityScale);
    private MainActivity mOwner = null;
    private Recording mRecording = null;
    private Paint mPaint = null;
    private float[] mPts = null;
    private float[] mLinePts = null;
    private Rect mBeatsBounds;
    private Rect mIntegratedSpectraBounds;
    private Rect mWaveformBounds;
    private double[][] mBeatRateHistory;
    private int mBeatRateHistoryPos;

    //Maintain a history of beat rates and plot their outlier omitted running averages
    private void drawBeats(Canvas canvas) {
        if (mOwner != null) {
            // Converts the per-hour target to beats per second, as b/h / 3600; 18000 b/h gives 5.0
            // b/s.
            double targetBeatsPerSec = PreferencesActivity.getTargetBeatRate() / 3600.0;

            double[] freqWin = mRecording.getBeatRates();

            mRecording.getBeatRateErrors();
            mBeatRateHistory[0][mBeatRateHistoryPos] = freqWin[0];
            mBeatRateHistory[1][mBeatRateHistoryPos] = freqWin[1];
            mBeatRateHistory[2][mBeatRateHistoryPos] = freqWin[2];
            // Ring buffer: the write position wraps to 0 after the last slot, so each frame
            // overwrites the oldest sample; with length 10, position 9 becomes 0.
            mBeatRateHistoryPos = ++mBeatRateHistoryPos % mBeatRateHistory[0].length;
            double[] meanBeatRateHistory = { 0.0, 0.0, 0.0 };
            // A huge starting stddev makes pass 0 accept every sample: with mean 0 the limit is
            // 2999997, so pass 0 is a plain mean of the whole history.
            double[] stddevBeatRateHistory = { 999999.0, 999999.0, 999999.0 };
            //Iteratively recompute mean and stddev, rejecting samples more than 3 stddevs from the mean
            for (int pass = 0 ; pass < 4 ; ++pass) {
                int[] numAcceptedSamples = new int[3];
                int[] numRejectedSamples = new int[3];
                double[] lastMeanBeatRateHistory = new double[] { meanBeatRateHistory[0], meanBeatRateHistory[1], meanBeatRateHistory[2] };
                double[] lastStddevBeatRateHistory = new double[] { stddevBeatRateHistory[0], stddevBeatRateHistory[1], stddevBeatRateHistory[2] };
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
                    // max(..., 1) avoids dividing by zero; with no accepted samples the mean
                    // becomes 0.
                    meanBeatRateHistory[i] = sum / Math.max(numAcceptedSamples[i], 1);
                }
                int numCancels = 0;
                for (int i = 0 ; i < 3 ; ++i) {
                    // Fewer than half accepted means the window is cancelled: its mean reverts to
                    // the previous pass and both counts become -1. The -1 also stops the early
                    // exit below from firing.
                    if (numAcceptedSamples[i] < 0.5 * (numAcceptedSamples[i] + numRejectedSamples[i])) {
                        meanBeatRateHistory[i] = lastMeanBeatRateHistory[i];
                        numRejectedSamples[i] = -1;
                        numAcceptedSamples[i] = -1;
                        ++numCancels;
                    }
                }
                // With all three windows cancelled, the loop stops and keeps the stddevs of the
                // previous pass.
                if (numCancels == 3) {
                    break;
                }

                stddevBeatRateHistory[2] = stddevBeatRateHistory[1] = stddevBeatRateHistory[0] = 0.0;
                for (int i = 0 ; i < 3 ; ++i) {
                    int n = 0;
                    for (double beatRate : mBeatRateHistory[i]) {
                        // Membership uses the previous pass's mean and stddev, the same test that
                        // chose the samples for the new mean, but deviations are taken from the
                        // new mean. A cancelled window (count -1) gets n = 0 and stddev 0, so on
                        // later passes it accepts nothing and its mean stays frozen.
                        if (numAcceptedSamples[i] > 0 && Math.abs(beatRate - lastMeanBeatRateHistory[i]) < 3 * lastStddevBeatRateHistory[i]) {
                            stddevBeatRateHistory[i] += (beatRate - meanBeatRateHistory[i]) * (beatRate - meanBeatRateHistory[i]);
                            ++n;
                        }
                    }
                    // Population variance (divide by n); max(n, 1) leaves 0 when nothing
                    // qualified.
                    stddevBeatRateHistory[i] /= Math.max(n, 1);
                    stddevBeatRateHistory[i] = Math.sqrt(stddevBeatRateHistory[i]);
                }

                // Pass 0 is skipped because its huge limit rejects nothing and proves no
                // convergence. Later passes stop once no window rejects a sample.
                if (pass > 0 && numRejectedSamples[0] == 0 && numRejectedSamples[1] == 0 && numRejectedSamples[2] == 0) {
                    break;
                }
            }
            double greatestErr = 0.0f;

            //Find the greatest deviation from the target among the samples within 2 stddevs of the mean
            for (int i = 0 ; i < 3 ; ++i) {                            //Freq win
                for (int j = 0 ; j < mBeatRateHistory[0].length ; ++j) {                //History depth
                    // Only samples within 2 stddevs count here, tighter than the 3 used above; a
                    // window with stddev 0 contributes nothing.
                    if (Math.abs(mBeatRateHistory[i][j] - meanBeatRateHistory[i]) < 2 * stddevBeatRateHistory[i]) {
                        if (mBeatRateHistory[i][j] > targetBeatsPerSec && mBeatRateHistory[i][j] - targetBeatsPerSec > greatestErr) {
                            greatestErr = mBeatRateHistory[i][j] - targetBeatsPerSec;
                        } else if (mBeatRateHistory[i][j] < targetBeatsPerSec && targetBeatsPerSec - mBeatRateHistory[i][j] > greatestErr) {
                            greatestErr = targetBeatsPerSec - mBeatRateHistory[i][j];
                        }
                    }
                }
            }
            // Keeps the error passed to the dial at least 0.001 b/s, even when no sample
            // qualified.
            if (greatestErr < 0.001f) {
                greatestErr = 0.001f;
            }
            PreferencesActivity.setTargetBeatRate(meanBeatRateHistory[2]);

            final Paint paint = mPaint;
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(mBeatsBounds, paint);

            paint.setAntiAlias(true); //Smoothify

            // Text scales with the UI scalar: a scalar of 1 gives factor 1, a scalar of 3 gives
            // factor 2.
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
                String s = DecFmt.d2s(meanBeatRateHistory[i], 0, 3) + " b/s";
                // Rows sit 3, 4 and 5 text heights below the top, one per frequency window.
                canvas.drawText(s, 2, mBeatsBounds.top + textHeight * (3 + i), paint);       //Below, left
                s = Math.round(meanBeatRateHistory[i] * 3600.0) + " b/h";
                // The second column starts at the width of a fixed template, so it lines up
                // whatever digits the first column holds.
                canvas.drawText(s, paint.measureText("00.000 b/s   "), mBeatsBounds.top + textHeight * (3 + i), paint);
                // Daily rate error in seconds is (mean - target) * 86400 / target; with a target
                // of 5 b/s and a mean of 5.0005 b/s this is 8.64, rounded to 9 s/d fast.
                int beatError = (int) Math.round((meanBeatRateHistory[i] * 86400.0 - 86400.0 * targetBeatsPerSec) / targetBeatsPerSec);
                // For a negative error, the magnitude is formatted and then its first character is
                // replaced by a minus sign.
                s = (beatError < 0 ? "-" + secsToTime(Math.abs(beatError)).substring(1) : secsToTime(Math.abs(beatError)))
                        + "/d";
                canvas.drawText(s, mBeatsBounds.right - 2 - paint.measureText(s), mBeatsBounds.top + textHeight * (3 + i), paint);       //Below, right
            }

            paint.setAntiAlias(false);

            final int viewWidth = getWidth();
            float x1 = viewWidth;
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(0); //Force a fast, 1-pixel-wide line
            if (!PreferencesActivity.mUseUpsideDownUI) {
                canvas.drawLine(0, mBeatsBounds.bottom - 1, x1, mBeatsBounds.bottom - 1, paint);
            } else {
                canvas.drawLine(0, mBeatsBounds.top + 1, x1, mBeatsBounds.top + 1, paint);
            }
            drawBeatsRadialDial(canvas, meanBeatRateHistory, (float) greatestErr, stddevBeatRateHistory);

            // mPaint is shared by every draw method, so its colour, width and style are restored
            // before returning.
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1); //Back to normal
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    /**
     * Index 0 is left out of the maximum; the draw loop uses it only as the starting point,
     * clamped to the panel height. Values are taken as absolute because negative entries mark
     * beats. If every later entry is 0, maxLevel stays 0 and the double division gives infinity.
     */
    private double calcIntegratedSpectraHeightScalar() {
        double maxLevel = 0;
        double[] integratedSpectraHistory = mRecording.getIntegratedSpectraHistory();
        for (int i = 1; i < integratedSpectraHistory.length; ++i) {
            double sampleLevel = Math.abs(integratedSpectraHistory[i]);
            if (sampleLevel > maxLevel) {
                maxLevel = sampleLevel;
            }
        }

        // Inclusive pixel count: with top 100 and bottom 199 the height is 100.
        int integratedSpectraHeight = mIntegratedSpectraBounds.bottom - mIntegratedSpectraBounds.top + 1;
        double scalar = integratedSpectraHeight / maxLevel;
        return scalar;
    }

    private void drawIntegratedSpectra(Canvas canvas) {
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
        double prevLevelMarkerHeight = Math.min(Math.abs(integratedSpectraHistory[0]) * scalar, integratedSpectraHeight);
        // Beat markers are at most 20 px and at most a third of the panel height.
        int beatMarkHeight = Math.min(20, (mIntegratedSpectraBounds.bottom - mIntegratedSpectraBounds.top) / 3);

        // x equals the sample index, one pixel per sample. Each step draws from the previous level
        // to the current one.
        for (int i = 1; i < integratedSpectraHistory.length; ++i) {
            double sampleLevel = Math.abs(integratedSpectraHistory[i]);
            double integratedSpectraMarkerHeight = Math.min(sampleLevel * scalar, integratedSpectraHeight);

            //Negative entries mark detected beats; draw a triangle at the top
            if (integratedSpectraHistory[i] < 0) {
                // A right triangle with its corner at the top-left: down beatMarkHeight, then
                // diagonally to beatMarkHeight px right along the top.
                Path path = new Path();
                path.moveTo(i, mIntegratedSpectraBounds.top);
                path.lineTo(i, mIntegratedSpectraBounds.top + beatMarkHeight);
                path.lineTo(i + beatMarkHeight, mIntegratedSpectraBounds.top);
                path.lineTo(i, mIntegratedSpectraBounds.top);
                paint.setColor(0xFFCC80FF);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                // Restore the trace colour and style so the next segment is not drawn in marker
                // colours.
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
            double detectionValue = mRecording.getUpperBeatDetectionValue() * mRecording.getLevelHistoryTimeScale();
            // Threshold lines use the same scalar as the trace and the same clamp, so they stay
            // inside the panel.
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
        canvas.drawLine(0, mIntegratedSpectraBounds.top, getWidth(), mIntegratedSpectraBounds.top, paint);
        canvas.drawLine(0, mIntegratedSpectraBounds.bottom, getWidth(), mIntegratedSpectraBounds.bottom, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(1);    //Back to normal
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void drawWaveform(Canvas canvas) {
        if (mOwner == null) {
            return;
        }

        final int viewWidth = getWidth();
        final float width = viewWidth;

        final float y0 = mWaveformBounds.height() / 2.0f;
        final float yC = mWaveformBounds.top + y0;

        float[] pts = mPts;
        float[] linePts = mLinePts;

        // Only the single-precision buffer is plotted; in any other mode nothing is drawn.
        if (PreferencesActivity.mDoublePrecisionFloats == 0) {
            float[] waveform = mRecording.getBufferForPlottingf();
            if (waveform != null) {
                int numSamplesPlotted = mOwner.getWaveformLength(viewWidth);
                // Horizontal pixels per sample; 960 samples across 480 px gives 0.5.
                float plotStep = width / numSamplesPlotted;
                // Full 16-bit scale (32767) maps to half the panel height before amplitude
                // scaling; 16384 with scale 1 and y0 = 50 gives about 25 px. The clamps below keep
                // amplified peaks inside the panel.
                float scalar = y0 / 32767.0f;
                scalar *= (float) PreferencesActivity.mWaveformAmpScale;
                int j = -1;
                float x;
                float y;
                if (!PreferencesActivity.mUseUpsideDownUI) {
                    // pts must hold 2 * numSamplesPlotted floats. The counter steps by whole
                    // units, so the rounded index equals the counter.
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
                    // Upside-down mode mirrors the trace: x runs from the right edge leftwards and
                    // y is added instead of subtracted.
                    final float x1 = width - 1;
                    for (float i = 0; i < numSamplesPlotted; ++i) {
                        int sampleIndex = Math.round(i);
                        if (sampleIndex >= numSamplesPlotted) {
                            break;
                        }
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
                // k walks pts. Segment i joins point i-1 to point i, so the end of each segment
                // starts the next. linePts must hold 4 * (numSamplesPlotted - 1) floats; one
                // sample gives no segments.
                int k = 1;
                float x10 = pts[0];
                float y10 = pts[1];
                for (int i = 1; i < numSamplesPlotted; ++i) {
                    ++j;
                    linePts[j] = x10;
                    ++j;
                    linePts[j] = y10;
                    ++j;
                    ++k;
                    x10 = pts[k];
                    linePts[j] = x10;
                    ++j;
                    ++k;
                    y10 = pts[k];
                    linePts[j] = y10;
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

                // With fewer samples than pixels, the joining lines are pale and the actual
                // samples are drawn as blue dots on top. Otherwise the dense line is drawn in dark
                // blue.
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
                    int ptSize = (int) Math.min(Math.max(1.0f / plotStep, 0.0f), 3.0f);
                    paint.setStrokeWidth(ptSize);
                    canvas.drawPoints(pts, paint);
                }
            }
        }
    }

    private void drawFunction(Canvas canvas, float[] ftn) {
        if (ftn == null) {
            return;
        }

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        int n = ftn.length;
        // Integer division before the float conversion: a height of 801 gives a strip of 200 px at
        // the top, with the midline at 100.
        float plotPortion = viewHeight / 4;
        float y0 = plotPortion / 2.0f;
        // At least 1; with more samples than pixels, samples are skipped: 2000 samples on 500 px
        // plot every 4th.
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
        // An all-zero function keeps a factor of 1 rather than dividing by zero.
        if (maxAmplitude != 0.0f) {
            heightFactor = y0 / maxAmplitude;
        }
        int numPts = Math.min(n, viewWidth);
        int j = 0;
        float plotStep = (float) viewWidth / numPts;
        float x = 0.0f;
        float[] pts = new float [numPts * 2];
        // numPts points make numPts - 1 segments. ftn must be non-empty: with n = 0 the size is -4
        // and the allocation throws NegativeArraySizeException.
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
            // The first point only seeds x1/y1; there is no segment ending at it.
            if (i == 0.0f) {
                x1 = Math.round(x);
                pts[j2] = x1;
                y1 = y0 - ftn[sampleIndex] * heightFactor;
                pts[j2 + 1] = y1;
            } else {
                pts[j2] = Math.round(x);
                pts[j2 + 1] = y0 - ftn[sampleIndex] * heightFactor;
            }
            // Segment j-1 runs from the previous point (x1, y1) to this one, which then becomes
            // the previous point.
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
        // Green midline at the zero level and a black separator at the bottom of the strip.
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
}
