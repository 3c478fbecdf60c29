package com.valdario.android.wildspectramobilelite;

/**
Fast Fourier transform of real fields with double precision numbers.<br>
<br>
Transforms are performed in place.  Indices into the field array are 1-based: the n samples are
held in x[1..n], so the array has n+1 elements and x[0] is not touched.<br>
<br>
A transform is complexFFT(x, doFaster) followed by finishRealFFT(x). The first treats the n reals
as n/2 complex points (x[2j+1] + i*x[2j+2]) and transforms them; the second untangles that into
the spectrum of the n reals. Afterwards x[1] holds the DC value, x[2] the Nyquist value (both are
real) and x[2k+1], x[2k+2] the real and imaginary parts of bin k, 0 &lt; k &lt; n/2.<br>
<br>
The result is that of JTransforms' realForward shifted up by one index:
X[k] = sum over j of x[j+1]*exp(-2*pi*i*j*k/n), not normalised.<br>
*/
public class FFT_B_dbl {
	/** The number of real samples, a power of two. */
	private final int mN;
	/** The number of complex points of the half size transform, n/2. */
	private final int mNc;
	/** cos(2*pi*k/(n/2)) and sin(2*pi*k/(n/2)) for 0 &lt;= k &lt; n/4: twiddles of complexFFT. */
	private final double[] mCos;
	private final double[] mSin;
	/** cos(2*pi*k/n) and sin(2*pi*k/n) for 0 &lt;= k &lt; n/4: twiddles of finishRealFFT. */
	private final double[] mCosR;
	private final double[] mSinR;
	/** Pairs of 1-based real part indices that the bit reversal swaps, for doFaster. */
	private final int[] mSwaps;

	/**
	@param  n  The number of real samples, a power of two of at least 2.<br>
	*/
	public FFT_B_dbl(int n) {
		if (n < 2 || (n & (n-1)) != 0)
			throw new IllegalArgumentException("FFT size must be a power of two >= 2: "+n);
		mN = n;
		mNc = n/2;

		final int nc2 = mNc/2;
		mCos = new double[nc2];
		mSin = new double[nc2];
		for (int k = 0; k < nc2; k++) {
			mCos[k] = Math.cos(2*Math.PI*k/mNc);
			mSin[k] = Math.sin(2*Math.PI*k/mNc);
		}

		mCosR = new double[nc2];
		mSinR = new double[nc2];
		for (int k = 0; k < nc2; k++) {
			mCosR[k] = Math.cos(2*Math.PI*k/n);
			mSinR[k] = Math.sin(2*Math.PI*k/n);
		}

		mSwaps = FFT_B_flt.bitReversalSwaps(mNc);
	}

	/**
	The forward complex transform of the n/2 points x[2j+1] + i*x[2j+2], in place, in natural
	order. Call finishRealFFT(x) afterwards to get the spectrum of the n reals.<br>
	<br>
	@param  x         The field, n+1 elements, samples in x[1..n].<br>
	@param  doFaster  true uses the tables made by the constructor and butterflies without
	                  multiplications for the first two stages; false computes the bit reversal
	                  and the twiddle factors (by a trigonometric recurrence) as it goes. Both give
	                  the same result to rounding.<br>
	*/
	public void complexFFT(double[] x, boolean doFaster) {
		if (doFaster)
			fastComplexFFT(x);
		else
			plainComplexFFT(x);
	}

	private void plainComplexFFT(double[] x) {
		final int nc = mNc;

		// Bit reversal, with the reversed counter r kept alongside p.
		int r = 0;
		for (int p = 0; p < nc; p++) {
			if (r > p) {
				final int a = 2*p + 1;
				final int b = 2*r + 1;
				double t = x[a];
				x[a] = x[b];
				x[b] = t;
				t = x[a+1];
				x[a+1] = x[b+1];
				x[b+1] = t;
			}
			int bit = nc >> 1;
			while (bit > 0 && (r & bit) != 0) {
				r ^= bit;
				bit >>= 1;
			}
			r |= bit;
		}

		// Butterflies of growing span; the twiddle w = exp(-i*pi*m/half) advances by a recurrence.
		for (int half = 1; half < nc; half <<= 1) {
			final int span = 2*half;
			final double theta = -Math.PI/half;
			final double s = Math.sin(0.5*theta);
			final double alpha = -2*s*s;	// cos(theta) - 1, without cancellation
			final double beta = Math.sin(theta);
			double wr = 1;
			double wi = 0;
			for (int m = 0; m < half; m++) {
				for (int p = m; p < nc; p += span) {
					final int a = 2*p + 1;
					final int b = a + span;
					final double tr = wr*x[b] - wi*x[b+1];
					final double ti = wr*x[b+1] + wi*x[b];
					x[b] = x[a] - tr;
					x[b+1] = x[a+1] - ti;
					x[a] += tr;
					x[a+1] += ti;
				}
				final double t = wr;
				wr += wr*alpha - wi*beta;
				wi += wi*alpha + t*beta;
			}
		}
	}

	private void fastComplexFFT(double[] x) {
		final int nc = mNc;
		final int n = mN;

		final int[] swaps = mSwaps;
		for (int i = 0; i < swaps.length; i += 2) {
			final int a = swaps[i];
			final int b = swaps[i+1];
			double t = x[a];
			x[a] = x[b];
			x[b] = t;
			t = x[a+1];
			x[a+1] = x[b+1];
			x[b+1] = t;
		}

		// Span 2: the twiddle is 1.
		if (nc >= 2) {
			for (int a = 1; a < n; a += 4) {
				final double tr = x[a+2];
				final double ti = x[a+3];
				x[a+2] = x[a] - tr;
				x[a+3] = x[a+1] - ti;
				x[a] += tr;
				x[a+1] += ti;
			}
		}

		// Span 4: the twiddles are 1 and -i.
		if (nc >= 4) {
			for (int a = 1; a < n; a += 8) {
				double tr = x[a+4];
				double ti = x[a+5];
				x[a+4] = x[a] - tr;
				x[a+5] = x[a+1] - ti;
				x[a] += tr;
				x[a+1] += ti;

				tr = x[a+7];
				ti = -x[a+6];
				x[a+6] = x[a+2] - tr;
				x[a+7] = x[a+3] - ti;
				x[a+2] += tr;
				x[a+3] += ti;
			}
		}

		// The remaining stages read exp(-2*pi*i*m/span) from the table at m*nc/span.
		final double[] cos = mCos;
		final double[] sin = mSin;
		for (int half = 4; half < nc; half <<= 1) {
			final int span = 2*half;
			final int stride = nc/span;
			for (int m = 0; m < half; m++) {
				final double wr = cos[m*stride];
				final double wi = -sin[m*stride];
				for (int a = 2*m + 1; a < n; a += 2*span) {
					final int b = a + span;
					final double tr = wr*x[b] - wi*x[b+1];
					final double ti = wr*x[b+1] + wi*x[b];
					x[b] = x[a] - tr;
					x[b+1] = x[a+1] - ti;
					x[a] += tr;
					x[a+1] += ti;
				}
			}
		}
	}

	/**
	Turns the output of complexFFT(x, ...) into the spectrum of the n real samples, in place:
	x[1] = DC, x[2] = Nyquist, x[2k+1] + i*x[2k+2] = bin k for 0 &lt; k &lt; n/2.<br>
	<br>
	With Z the complex transform, E[k] = (Z[k] + conj(Z[n/2-k]))/2 is the transform of the even
	samples and O[k] = (Z[k] - conj(Z[n/2-k]))/(2i) that of the odd ones; then with
	W = exp(-2*pi*i/n), X[k] = E[k] + W^k*O[k] and X[n/2-k] = conj(E[k] - W^k*O[k]).<br>
	*/
	public void finishRealFFT(double[] x) {
		final int nc = mNc;

		final double z0r = x[1];
		final double z0i = x[2];
		x[1] = z0r + z0i;
		x[2] = z0r - z0i;

		final double[] cos = mCosR;
		final double[] sin = mSinR;
		final int nc2 = nc/2;
		for (int k = 1; k < nc2; k++) {
			final int a = 2*k + 1;
			final int b = 2*(nc-k) + 1;
			final double ar = x[a];
			final double ai = x[a+1];
			final double br = x[b];
			final double bi = x[b+1];
			final double er = 0.5*(ar + br);
			final double ei = 0.5*(ai - bi);
			final double or = 0.5*(ai + bi);
			final double oi = 0.5*(br - ar);
			final double c = cos[k];
			final double s = sin[k];
			final double hr = c*or + s*oi;
			final double hi = c*oi - s*or;
			x[a] = er + hr;
			x[a+1] = ei + hi;
			x[b] = er - hr;
			x[b+1] = hi - ei;
		}

		// Bin n/4 pairs with itself, and W^(n/4) = -i makes it conj(Z[n/4]).
		if (nc2 > 0)
			x[2*nc2 + 2] = -x[2*nc2 + 2];
	}
}
