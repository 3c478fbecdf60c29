package com.valdario.android.wildspectramobilelite;

/**
Fast Fourier transform of complex fields with single precision numbers, radix 2.<br>
<br>
Transforms are performed in place on separate real and imaginary arrays, indexed from 0, and the
result is in natural order: X[k] = sum over j of (re[j] + i*im[j])*exp(-2*pi*i*j*k/n), not
normalised (the sign and scale of JTransforms' complexForward).<br>
*/
public class FFT_A_flt {
	/** The number of complex points, a power of two. */
	private final int mN;
	/** cos(2*pi*k/n) and sin(2*pi*k/n) for 0 &lt;= k &lt; n/2. */
	private final float[] mCos;
	private final float[] mSin;
	/** Pairs of indices that the bit reversal swaps. */
	private final int[] mSwaps;

	/**
	@param  n  The number of complex points, a power of two of at least 1.<br>
	*/
	public FFT_A_flt(int n) {
		if (n < 1 || (n & (n-1)) != 0)
			throw new IllegalArgumentException("FFT size must be a power of two: "+n);
		mN = n;

		mCos = new float[n/2];
		mSin = new float[n/2];
		for (int k = 0; k < n/2; k++) {
			mCos[k] = (float)Math.cos(2*Math.PI*k/n);
			mSin[k] = (float)Math.sin(2*Math.PI*k/n);
		}

		int count = 0;
		int[] swaps = new int[n];	// at most n/2 swaps, two entries each
		int r = 0;	// r is p with its log2(n) bits reversed
		for (int p = 0; p < n; p++) {
			if (r > p) {
				swaps[count++] = p;
				swaps[count++] = r;
			}
			// Increment r from its top bit down: clear the leading ones, then set the next bit.
			int bit = n >> 1;
			while (bit > 0 && (r & bit) != 0) {
				r ^= bit;
				bit >>= 1;
			}
			r |= bit;
		}
		mSwaps = new int[count];
		System.arraycopy(swaps, 0, mSwaps, 0, count);
	}

	/**
	The forward transform, in place.<br>
	<br>
	@param  re  The real parts, n elements; replaced by the real parts of the transform.<br>
	@param  im  The imaginary parts, n elements; replaced by the imaginary parts.<br>
	*/
	public void fft(float[] re, float[] im) {
		final int n = mN;

		final int[] swaps = mSwaps;
		for (int i = 0; i < swaps.length; i += 2) {
			final int a = swaps[i];
			final int b = swaps[i+1];
			float t = re[a];
			re[a] = re[b];
			re[b] = t;
			t = im[a];
			im[a] = im[b];
			im[b] = t;
		}

		// Span 2: the twiddle is 1.
		for (int a = 0; a+1 < n; a += 2) {
			final float tr = re[a+1];
			final float ti = im[a+1];
			re[a+1] = re[a] - tr;
			im[a+1] = im[a] - ti;
			re[a] += tr;
			im[a] += ti;
		}

		// Larger spans read exp(-2*pi*i*m/span) from the table at m*n/span.
		final float[] cos = mCos;
		final float[] sin = mSin;
		for (int half = 2; half < n; half <<= 1) {
			final int span = 2*half;
			final int stride = n/span;
			for (int m = 0; m < half; m++) {
				final float wr = cos[m*stride];
				final float wi = -sin[m*stride];
				for (int a = m; a < n; a += span) {
					final int b = a + half;
					final float tr = wr*re[b] - wi*im[b];
					final float ti = wr*im[b] + wi*re[b];
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}
}
