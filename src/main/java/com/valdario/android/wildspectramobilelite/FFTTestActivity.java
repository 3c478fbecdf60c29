/*
 * Benchmarks several FFT implementations on the device and shows each one's speed beside its
 * button. onCreate wires sixteen buttons and a transform-size spinner to this activity and logs a
 * small correctness comparison of the transforms at size 16. onClick maps a button to runTest,
 * which reads the chosen size and dispatches to one of twelve timing routines. Each routine
 * allocates its buffers and transform object, runs five untimed calls, times NUM_TRIALS calls
 * (some adding a power-spectrum pass) and passes the elapsed milliseconds to showTestResult.
 * Picking a new size resets every result to N/A.
 */
package com.valdario.android.wildspectramobilelite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.util.Calendar;

public class FFTTestActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Spinner entries, all powers of two; runTest parses the selected text back to an int, so each
     * entry must stay a plain decimal integer.
     */
    public static final String[] mTransformFramesChoices = new String[] {
        "64",
        "128",
        "256",
        "512",
        "1024",
        "2048",
        "4096",
    };
    
	/**
	 * NUM_TESTS must match the sixteen button ids, result ids and switch cases; NUM_TRIALS is the
	 * timed repetition count that showTestResult divides by.
	 */
	private final int NUM_TESTS = 16;
	private final int NUM_TRIALS = 100;
	private Button[] mTestButtons = new Button[NUM_TESTS];
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fft_test_activity);

	    // The array index is the test number later passed to runTest, so test1 is index 0 and case
	    // 0.
	    mTestButtons[0] = (Button)findViewById(R.id.test1);
	    mTestButtons[1] = (Button)findViewById(R.id.test2);
	    mTestButtons[2] = (Button)findViewById(R.id.test3);
	    mTestButtons[3] = (Button)findViewById(R.id.test4);
	    mTestButtons[4] = (Button)findViewById(R.id.test5);
	    mTestButtons[5] = (Button)findViewById(R.id.test6);
	    mTestButtons[6] = (Button)findViewById(R.id.test7);
	    mTestButtons[7] = (Button)findViewById(R.id.test8);
	    mTestButtons[8] = (Button)findViewById(R.id.test9);
	    mTestButtons[9] = (Button)findViewById(R.id.test10);
	    mTestButtons[10] = (Button)findViewById(R.id.test11);
	    mTestButtons[11] = (Button)findViewById(R.id.test12);
	    mTestButtons[12] = (Button)findViewById(R.id.test13);
	    mTestButtons[13] = (Button)findViewById(R.id.test14);
	    mTestButtons[14] = (Button)findViewById(R.id.test15);
	    mTestButtons[15] = (Button)findViewById(R.id.test16);
	    for (int i=0; i<NUM_TESTS; ++i)
	    	mTestButtons[i].setOnClickListener(this);

        // Sizes come from mTransformFramesChoices; this activity also listens for selections so it
        // can clear results measured at another size.
        Spinner transformBinsSpinner = (Spinner) findViewById(R.id.transformSize);
        ArrayAdapter<String> adapter =
        		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTransformFramesChoices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transformBinsSpinner.setAdapter(adapter);
        transformBinsSpinner.setOnItemSelectedListener(this);

        // Runs on every creation and only writes to the log; the on-screen results come solely
        // from button presses.
        verifyFFTResults();
	}
	
    @Override
    public void onClick(View v) {
    	// Identity comparison against the stored buttons; a view not in the array triggers
    	// nothing.
    	for (int i=0; i<NUM_TESTS; ++i)
	    	if (v == mTestButtons[i])
	    		runTest(i);
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	// A change of transform size invalidates the shown timings, since they were measured at
    	// the old size, so all sixteen result fields go back to N/A.
    	if (parent == findViewById(R.id.transformSize)) {
    		((TextView)findViewById(R.id.test1Result)).setText("N/A");
    		((TextView)findViewById(R.id.test2Result)).setText("N/A");
    		((TextView)findViewById(R.id.test3Result)).setText("N/A");
    		((TextView)findViewById(R.id.test4Result)).setText("N/A");
    		((TextView)findViewById(R.id.test5Result)).setText("N/A");
    		((TextView)findViewById(R.id.test6Result)).setText("N/A");
    		((TextView)findViewById(R.id.test7Result)).setText("N/A");
    		((TextView)findViewById(R.id.test8Result)).setText("N/A");
    		((TextView)findViewById(R.id.test9Result)).setText("N/A");
    		((TextView)findViewById(R.id.test10Result)).setText("N/A");
    		((TextView)findViewById(R.id.test11Result)).setText("N/A");
    		((TextView)findViewById(R.id.test12Result)).setText("N/A");
    		((TextView)findViewById(R.id.test13Result)).setText("N/A");
    		((TextView)findViewById(R.id.test14Result)).setText("N/A");
    		((TextView)findViewById(R.id.test15Result)).setText("N/A");
    		((TextView)findViewById(R.id.test16Result)).setText("N/A");
    	}
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
    
    /**
     * Builds a new array the length of signalIn where each slot from offset on holds signalIn plus
     * amp·sin(2π·cycles·i/len + 2π·phase), with i counted from offset and len = length − offset;
     * slots before offset are left zero. Example: offset 1 and length 17 give len 16, and cycles
     * 1.5 spans one and a half periods over those 16 samples.
     */
    private float[] addSignal(float[] signalIn, int offset, float cycles, float phase, float amp) {
    	int signalLen = signalIn.length-offset;
    	// phase is a fraction of a cycle, clamped to 0..1, so 0.25 shifts the sine by a quarter
    	// period.
    	if (phase < 0)
    		phase = 0;
    	else if (phase > 1)
    		phase = 1;
    	float[] signalOut = new float[signalIn.length];
    	for (int i=0; i<signalLen; ++i)
	    	signalOut[offset+i] = signalIn[offset+i]+(float)Math.sin(2f*(float)Math.PI*cycles*i/signalLen+2f*(float)Math.PI*phase)*amp;
    	return signalOut;
    }
    
    /**
     * Returns N+offset samples of a 1.5-cycle unit-amplitude sine starting at offset; offset 1
     * gives the one-based layout fed to FFT_B_flt, offset 0 the zero-based one the other
     * transforms use.
     */
    private float[] generateTestSignal(int N, int offset) {
    	float[] sig = new float[N+offset];
    	sig = addSignal(sig, offset, 1.5f, 0f, 1f);
    	return sig;
    }
    
    /**
     * Logs one fixed 16-point input and the outputs of FFT_A_flt, FFT_B_flt in both modes and
     * FloatFFT_1D so they can be compared by eye. Each transform works in place, so the input
     * arrays are printed after the call as the results.
     */
    private void verifyFFTResults() {
    	int N = 16;
    	
    	Log.i("FFT test", "----- SIGNAL -------------------------");
    	float[] sigA = generateTestSignal(N, 0);
        for (int i=0; i<N; ++i)
        	Log.i("FFT test", sigA[i]+" ");
    	
    	Log.i("FFT test", "----- FFT A -------------------------");
    	float[] im = new float[N];
    	FFT_A_flt fft_A_flt = new FFT_A_flt(N);
    	
    	// im starts all zero, giving a purely real input; sigA and im are then logged as the real
    	// and imaginary outputs for all 16 bins.
    	fft_A_flt.fft(sigA, im);
    	for (int i=0; i<N; ++i)
    		Log.i("FFT test", sigA[i]+"    "+im[i]);
    	
    	Log.i("FFT test", "----- FFT B -------------------------");
    	float[] sigB = generateTestSignal(N, 1);
    	FFT_B_flt fft_B_flt = new FFT_B_flt(N);
    	
    	// complexFFT followed by finishRealFFT is the call order every FFT_B use here follows;
    	// doFaster is false here and true in section C.
    	fft_B_flt.complexFFT(sigB, false);
    	fft_B_flt.finishRealFFT(sigB);
    	// Reads pairs (1,2), (3,4) … (15,16); the last pair reaches index 16, the final slot of
    	// the N+1 array.
    	for (int i=1; i<N; i+=2)
    		Log.i("FFT test", sigB[i]+"    "+sigB[i+1]);
    	
    	Log.i("FFT test", "----- FFT C -------------------------");
    	// Regenerated because the FFT B pass left its output in sigB; section C repeats B with
    	// doFaster true on the same input.
    	sigB = generateTestSignal(N, 1);
    	
    	fft_B_flt.complexFFT(sigB, true);
    	fft_B_flt.finishRealFFT(sigB);
    	for (int i=1; i<N; i+=2)
    		Log.i("FFT test", sigB[i]+"    "+sigB[i+1]);
    	
    	Log.i("FFT test", "----- FFT D -------------------------");
    	float[] sigC = generateTestSignal(N, 0);
    	
        FloatFFT_1D floatFFT_1D = new FloatFFT_1D(N);
        // JTransforms realForward packs the result into sigC: a[0] is the DC real part, a[1] the
        // Nyquist real part for even N, and a[2k], a[2k+1] the real and imaginary parts of bin k;
        // the loop logs these pairs.
        floatFFT_1D.realForward(sigC);
    	for (int i=0; i<N; i+=2)
    		Log.i("FFT test", sigC[i]+"    "+sigC[i+1]);
    	
    	Log.i("FFT test", "----- END -------------------------");
    }

    /**
     * Reads the size from the text of the spinner's selected view, then maps test numbers 4–7 and
     * 8–11 to the same four FFT_B routines with doFaster false and true respectively.
     */
    private void runTest(int testNum) {
    	Spinner transformBinsSpinner = (Spinner) findViewById(R.id.transformSize);
        // The selected view is the TextView built from simple_spinner_item, whose text is the
        // chosen entry of mTransformFramesChoices.
        TextView txv = (TextView) transformBinsSpinner.getSelectedView();
    	String transformSizeStr = txv.getText().toString();
    	int transformSize = Integer.parseInt(transformSizeStr);
    	
    	switch(testNum) {
        case 0:
        	runTest1(transformSize);
        	break;
        case 1:
        	runTest2(transformSize);
        	break;
        case 2:
        	runTest3(transformSize);
        	break;
        case 3:
        	runTest4(transformSize);
        	break;
        case 4:
        	runTest5_9(transformSize, false);
        	break;
        case 5:
        	runTest6_10(transformSize, false);
        	break;
        case 6:
        	runTest7_11(transformSize, false);
        	break;
        case 7:
        	runTest8_12(transformSize, false);
        	break;
        case 8:
        	runTest5_9(transformSize, true);
        	break;
        case 9:
        	runTest6_10(transformSize, true);
        	break;
        case 10:
        	runTest7_11(transformSize, true);
        	break;
        case 11:
        	runTest8_12(transformSize, true);
        	break;
        case 12:
        	runTest13(transformSize);
        	break;
        case 13:
        	runTest14(transformSize);
        	break;
        case 14:
        	runTest15(transformSize);
        	break;
        case 15:
        	runTest16(transformSize);
        	break;
        }
    }


    /**
     * Turns the total for NUM_TRIALS transforms into milliseconds per transform and a sustainable
     * input rate. With 50% overlap each transform consumes fftSize/2 new samples, so samples per
     * second are fftsPerSecond·fftSize/2, and dividing by 1000 more for kHz gives the 2000.
     * Example: 50 ms for 100 transforms of 1024 points gives 0.5 ms, 2000 transforms per second
     * and 1024 kHz. An elapsed time of 0 makes msPerFFT 0 and the rate infinite in double
     * arithmetic.
     */
    private void showTestResult(View tv, long elapsedTime, int fftSize) {
    	double msPerFFT = (double)elapsedTime/(double)NUM_TRIALS;
    	double fftsPerSecond = 1000./msPerFFT;
    	double fftPtsPerSecond = fftsPerSecond*fftSize;
    	// Assume 50% FFT overlap
    	String msPerFFTstr = Profile.genDecimalFormat(1).format(msPerFFT);
    	String kHzpersec = Profile.genDecimalFormat(1).format(fftPtsPerSecond/2000.);
    	String rslt = msPerFFTstr+" ms"+'\n'+kHzpersec+" kHz";
    	((TextView)tv).setText(rslt);
    }
    
    // ---------------------- FFT_A_dbl ----------------------
    
    private void runTest1(int fftSize) {
    	View tv = findViewById(R.id.test1Result);
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        FFT_A_dbl fft = new FFT_A_dbl(fftSize);
        
        // Five untimed calls come first so first-call costs stay out of the timed loop.
        for (int i=0; i<5; ++i)
        	fft.fft(re, im);

        // Wall-clock milliseconds, so resolution is 1 ms over all NUM_TRIALS calls: with 100
        // trials each shown value moves in steps of 0.01 ms per transform.
        long timerStart = Calendar.getInstance().getTimeInMillis();
        // re and im stay all zero, so transforming in place each trial keeps feeding zeros back in
        // and the input never changes between trials.
        for (int i=0; i<NUM_TRIALS; ++i)
        	fft.fft(re, im);
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(tv, elapsedTime, fftSize);
    }
    
    private void runTest2(int fftSize) {
    	View tv = findViewById(R.id.test2Result);
    	// Bins 0 through fftSize/2 inclusive, e.g. 513 for 1024; the upper half of a real input's
    	// spectrum mirrors these.
    	int fftSize2 = (fftSize/2)+1;
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        double[] ps = new double[fftSize2];
        FFT_A_dbl fft = new FFT_A_dbl(fftSize);
        
        for (int i=0; i<5; ++i)
        	fft.fft(re, im);

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.fft(re, im);
            // The power-spectrum pass runs inside the timed loop, so this result covers transform
            // plus magnitude squaring, for comparison with runTest1.
            for (int j = 0; j < fftSize2; j++) {
                ps[j] = re[j]*re[j]+im[j]*im[j];
            }
        }
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(tv, elapsedTime, fftSize);
    }
    
    // ---------------------- FFT_A_flt ----------------------
    
    private void runTest3(int fftSize) {
    	View tv = findViewById(R.id.test3Result);
        float[] re = new float[fftSize];
        float[] im = new float[fftSize];
        FFT_A_flt fft = new FFT_A_flt(fftSize);
        
        for (int i=0; i<5; ++i)
        	fft.fft(re, im);

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i)
        	fft.fft(re, im);
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(tv, elapsedTime, fftSize);
    }
    
    private void runTest4(int fftSize) {
    	View tv = findViewById(R.id.test4Result);
    	int fftSize2 = (fftSize/2)+1;
        float[] re = new float[fftSize];
        float[] im = new float[fftSize];
        float[] ps = new float[fftSize2];
        FFT_A_flt fft = new FFT_A_flt(fftSize);
        
        for (int i=0; i<5; ++i)
        	fft.fft(re, im);

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.fft(re, im);
            for (int j = 0; j < fftSize2; j++) {
                ps[j] = re[j]*re[j]+im[j]*im[j];
            }
        }
        long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(tv, elapsedTime, fftSize);
    }
    
    // ---------------------- FFT_B_dbl ----------------------
    
    private void runTest5_9(int fftSize, boolean doFaster) {
        // One extra slot because the FFT_B data is laid out from index 1 onward, as
        // generateTestSignal(N, 1) prepares in verifyFFTResults.
        double[] realSignal = new double[fftSize+1];
        FFT_B_dbl fft = new FFT_B_dbl(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		// doFaster false reports to the test5 field and true to test9; runTest6_10, runTest7_11
		// and runTest8_12 pair their fields the same way.
		if (!doFaster)
			showTestResult(findViewById(R.id.test5Result), elapsedTime, fftSize);
		else
			showTestResult(findViewById(R.id.test9Result), elapsedTime, fftSize);
    }
    
    private void runTest6_10(int fftSize, boolean doFaster) {
    	int fftSize2 = fftSize/2+1;
        double[] realSignal = new double[fftSize+1];
        double[] ps = new double[fftSize2];
        FFT_B_dbl fft = new FFT_B_dbl(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        int idx, i;
        for (int trial=0; trial<NUM_TRIALS; ++trial) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
            // After finishRealFFT the loop treats pairs (3,4), (5,6) … as real and imaginary parts
            // of bins 1 up to fftSize/2 − 1; for fftSize 8, i takes 3, 5, 7 and idx 1, 2, 3, and
            // i+1 reaches index 8, the last slot.
            for (idx = 1, i = 3; i <= fftSize; idx++, i += 2)
                ps[idx] = realSignal[i]*realSignal[i] + realSignal[i+1]*realSignal[i+1];
            // Index 1 is read as the purely real DC term and index 2 as the purely real Nyquist
            // term, which fills ps[fftSize/2].
            ps[0] = realSignal[1]*realSignal[1];
            ps[fftSize2-1] = realSignal[2]*realSignal[2];
        }
        long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		if (!doFaster)
			showTestResult(findViewById(R.id.test6Result), elapsedTime, fftSize);
		else
			showTestResult(findViewById(R.id.test10Result), elapsedTime, fftSize);
    }
    
    // ---------------------- FFT_B_flt ----------------------
    
    private void runTest7_11(int fftSize, boolean doFaster) {
        // Same structure as runTest5_9 with float buffers, so the pair shows the cost of double
        // against float at the same layout.
        float[] realSignal = new float[fftSize+1];
        FFT_B_flt fft = new FFT_B_flt(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		if (!doFaster)
			showTestResult(findViewById(R.id.test7Result), elapsedTime, fftSize);
		else
			showTestResult(findViewById(R.id.test11Result), elapsedTime, fftSize);
    }
    
    private void runTest8_12(int fftSize, boolean doFaster) {
    	int fftSize2 = fftSize/2+1;
        float[] realSignal = new float[fftSize+1];
        float[] ps = new float[fftSize2];
        FFT_B_flt fft = new FFT_B_flt(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        int idx, i;
        for (int trial=0; trial<NUM_TRIALS; ++trial) {
        	fft.complexFFT(realSignal, doFaster);
        	fft.finishRealFFT(realSignal);
            // Same bin layout as runTest6_10.
            for (idx = 1, i = 3; i <= fftSize; idx++, i += 2)
                ps[idx] = realSignal[i]*realSignal[i] + realSignal[i+1]*realSignal[i+1];
            ps[0] = realSignal[1]*realSignal[1];
            ps[fftSize2-1] = realSignal[2]*realSignal[2];
        }
        long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		if (!doFaster)
			showTestResult(findViewById(R.id.test8Result), elapsedTime, fftSize);
		else
			showTestResult(findViewById(R.id.test12Result), elapsedTime, fftSize);
    }
    
    // ---------------------- DoubleFFT_1D ----------------------
    
    private void runTest13(int fftSize) {
        // No extra slot: realForward works on indices 0 to fftSize−1.
        double[] realSignal = new double[fftSize];
        DoubleFFT_1D fft = new DoubleFFT_1D(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.realForward(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.realForward(realSignal);
        }
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(findViewById(R.id.test13Result), elapsedTime, fftSize);
    }
    
    private void runTest14(int fftSize) {
    	int fftSize2 = fftSize/2+1;
        double[] realSignal = new double[fftSize];
        double[] ps = new double[fftSize2];
        DoubleFFT_1D fft = new DoubleFFT_1D(fftSize);
        
        for (int i=0; i<5; ++i)
        	fft.realForward(realSignal);

        long timerStart = Calendar.getInstance().getTimeInMillis();
        int idx, i;
        for (int trial=0; trial<NUM_TRIALS; ++trial) {
        	fft.realForward(realSignal);
            // Uses the packed realForward layout: pairs (2,3) … (fftSize−2, fftSize−1) hold bins 1
            // to fftSize/2 − 1; for fftSize 8, i is 2, 4, 6 and idx 1, 2, 3.
            for (idx = 1, i = 2; i < fftSize; idx++, i += 2)
                ps[idx] = realSignal[i]*realSignal[i] + realSignal[i+1]*realSignal[i+1];
            // Slot 0 is the DC real part and slot 1 the Nyquist real part, which goes to
            // ps[fftSize/2].
            ps[0] = realSignal[0]*realSignal[0];
            ps[fftSize2-1] = realSignal[1]*realSignal[1];
        }
        long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(findViewById(R.id.test14Result), elapsedTime, fftSize);
    }
    
    // ---------------------- FloatFFT_1D ----------------------
    
    private void runTest15(int fftSize) {
        // Float counterpart of runTest13, timing realForward alone.
        float[] realSignal = new float[fftSize];
        FloatFFT_1D fft = new FloatFFT_1D(fftSize);
        
        for (int i=0; i<5; ++i) {
        	fft.realForward(realSignal);
        }

        long timerStart = Calendar.getInstance().getTimeInMillis();
        for (int i=0; i<NUM_TRIALS; ++i) {
        	fft.realForward(realSignal);
        }
		long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(findViewById(R.id.test15Result), elapsedTime, fftSize);
    }
    
    private void runTest16(int fftSize) {
    	int fftSize2 = fftSize/2+1;
        float[] realSignal = new float[fftSize];
        float[] ps = new float[fftSize2];
        FloatFFT_1D fft = new FloatFFT_1D(fftSize);
        
        for (int i=0; i<5; ++i)
        	fft.realForward(realSignal);

        long timerStart = Calendar.getInstance().getTimeInMillis();
        int idx, i;
        for (int trial=0; trial<NUM_TRIALS; ++trial) {
        	fft.realForward(realSignal);
            // Same packed layout as runTest14.
            for (idx = 1, i = 2; i < fftSize; idx++, i += 2)
                ps[idx] = realSignal[i]*realSignal[i] + realSignal[i+1]*realSignal[i+1];
            ps[0] = realSignal[0]*realSignal[0];
            ps[fftSize2-1] = realSignal[1]*realSignal[1];
        }
        long timerStop = Calendar.getInstance().getTimeInMillis();
		
		long elapsedTime = timerStop-timerStart;
		showTestResult(findViewById(R.id.test16Result), elapsedTime, fftSize);
    }
}
