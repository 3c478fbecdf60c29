/*
 * Checks each FFT class against JTransforms on a 1024-point test signal. The complex tests run
 * both transforms twice on the same arrays, so the second pass also checks a reused instance
 * working on its own output. The real tests run complexFFT then finishRealFFT on two copies, with
 * doFaster false and true from one instance, and compare both with realForward of the original
 * samples, read one index up. Each tolerance scales with the largest reference magnitude: 1e-12
 * for double, 1e-5 for float.
 */
package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.assertEquals;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;
import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;
import org.junit.Test;

/**
 * FFT_A_* and FFT_B_* against JTransforms 2.4 on a test signal: FFT_A against complexForward
 * (run twice on the same arrays, as FFTTestActivity does), FFT_B against realForward shifted up
 * by one index, with and without doFaster on the same instance.
 */
public class FFTImplementationsTest {
    /**
     * A power of two, so all four constructors accept it; FFT_B then runs a 512-point complex
     * transform, so the table stages of the fast path (half = 4 up to 256) all run.
     */
    private static final int N = 1024;

    /** Tones on and off the bin centres, a DC offset and a Nyquist component. */
    private static double[] signal(int n, double seed) {
        // The 37 tone sits on a bin, the 100.5 one between bins, 0.3 adds DC and the alternating
        // 0.25 puts energy in the Nyquist bin; seed shifts the phase and the i*i term, so seeds 1
        // and 2 give different inputs.
        double[] s = new double[n];
        for (int i = 0; i < n; i++)
            s[i] = 0.3 + Math.sin(2*Math.PI*37*i/n + seed) + 0.5*Math.cos(2*Math.PI*100.5*i/n)
                    + 0.25*((i & 1) == 0 ? 1 : -1) + 0.1*Math.sin(seed*i*i);
        return s;
    }

    private static float[] toFloat(double[] d) {
        // Each value is rounded to the nearest float, so both float transforms get the same
        // rounded input.
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++)
            f[i] = (float) d[i];
        return f;
    }

    private static double maxAbs(double[] a) {
        double m = 0;
        for (double v : a)
            m = Math.max(m, Math.abs(v));
        return m;
    }

    private static double maxAbs(float[] a) {
        double m = 0;
        for (float v : a)
            m = Math.max(m, Math.abs(v));
        return m;
    }

    @Test
    public void fftAdblMatchesComplexForward() {
        double[] re = signal(N, 1), im = signal(N, 2);
        // Interleaved as complexForward expects: element 2i real, 2i+1 imaginary.
        double[] ref = new double[2*N];
        for (int i = 0; i < N; i++) {
            ref[2*i] = re[i];
            ref[2*i+1] = im[i];
        }
        DoubleFFT_1D jt = new DoubleFFT_1D(N);
        FFT_A_dbl fft = new FFT_A_dbl(N);
        for (int pass = 0; pass < 2; pass++) {
            jt.complexForward(ref);
            fft.fft(re, im);
            // Taken from the transformed reference, so each pass scales with its own spectrum.
            final double tol = 1e-12*maxAbs(ref);
            for (int k = 0; k < N; k++) {
                assertEquals("re " + k, ref[2*k], re[k], tol);
                assertEquals("im " + k, ref[2*k+1], im[k], tol);
            }
        }
    }

    @Test
    public void fftAfltMatchesComplexForward() {
        float[] re = toFloat(signal(N, 1)), im = toFloat(signal(N, 2));
        float[] ref = new float[2*N];
        for (int i = 0; i < N; i++) {
            ref[2*i] = re[i];
            ref[2*i+1] = im[i];
        }
        FloatFFT_1D jt = new FloatFFT_1D(N);
        FFT_A_flt fft = new FFT_A_flt(N);
        for (int pass = 0; pass < 2; pass++) {
            jt.complexForward(ref);
            fft.fft(re, im);
            final double tol = 1e-5*maxAbs(ref);
            for (int k = 0; k < N; k++) {
                assertEquals("re " + k, ref[2*k], re[k], tol);
                assertEquals("im " + k, ref[2*k+1], im[k], tol);
            }
        }
    }

    @Test
    public void fftBdblMatchesRealForward() {
        double[] ref = signal(N, 3);
        FFT_B_dbl fft = new FFT_B_dbl(N);
        double[][] out = new double[2][N+1];
        for (int f = 0; f < 2; f++) {
            // out[f][0] stays unused; the samples go to 1..N as FFT_B expects.
            System.arraycopy(ref, 0, out[f], 1, N);
            fft.complexFFT(out[f], f == 1);
            fft.finishRealFFT(out[f]);
        }
        // realForward overwrites ref in place, so it runs only after both copies are made.
        new DoubleFFT_1D(N).realForward(ref);
        final double tol = 1e-12*maxAbs(ref);
        // ref[0] is DC and ref[1] Nyquist in realForward's layout, matching out[f][1] and
        // out[f][2].
        for (int f = 0; f < 2; f++)
            for (int i = 0; i < N; i++)
                assertEquals("doFaster " + (f == 1) + " index " + (i+1), ref[i], out[f][i+1], tol);
    }

    @Test
    public void fftBfltMatchesRealForward() {
        float[] ref = toFloat(signal(N, 3));
        FFT_B_flt fft = new FFT_B_flt(N);
        float[][] out = new float[2][N+1];
        for (int f = 0; f < 2; f++) {
            System.arraycopy(ref, 0, out[f], 1, N);
            fft.complexFFT(out[f], f == 1);
            fft.finishRealFFT(out[f]);
        }
        new FloatFFT_1D(N).realForward(ref);
        final double tol = 1e-5*maxAbs(ref);
        for (int f = 0; f < 2; f++)
            for (int i = 0; i < N; i++)
                assertEquals("doFaster " + (f == 1) + " index " + (i+1), ref[i], out[f][i+1], tol);
    }
}
