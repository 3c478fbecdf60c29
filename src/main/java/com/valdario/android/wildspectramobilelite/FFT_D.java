package com.valdario.android.wildspectramobilelite;

/**
Fast Fourier transform on real fields with double precision numbers.<br>
<br>
Transforms are performed in place.  Indices into the field array are 1-based.
*/
public class FFT_D {
    /**
    This method uses in place transforms on real field data.<br>
    Nothing is done unless the length of the array is one more than a power of two.<br>

    @param  x  A real field array of data to be transformed.<br>
    */

    public void rsrfft(double[] x) {
    	int n = x.length - 1;	//  N = the number of elements, x[1] to x[N]; x[0] is unused.

    	// M is the truncated base two log of the length, computed in doubles; e.g. 1024 gives 10.
    	final int m = (int)(Math.log(n)/Math.log(2.0));	//  M = the log size of the array.

    	// Lengths that are not exactly 2^M are left untouched; e.g. 1000 gives M = 9, and 512 !=
    	// 1000.
    	if (n != 1<<m)
    		return;

	    n = 1<<m;  //  N = 2^M.

	    rbitrev(x, m);

	    int is = 1;
	    int id = 4;
	    do {
			// Length-two butterflies replace each pair with its sum and difference. t1 keeps the
			// old x[i0] because x[i0] is overwritten first.
			for (int i0 = is; i0 <= n; i0 += id) {
				final double t1 = x[i0];
			    x[i0] = x[i0] + x[i0+1];
			    x[i0+1] = t1 - x[i0+1];
		    }
		    is = 2*id - 1;
		    id = 4*id;
	    } while (is < n);

		int n2 = 2;
	    for (int k = 2; k <= m; k++) {
			n2 = n2 * 2;
			int n4 = n2/4;
	    }
    }

	/**
	One stage of the real valued transform.<br>
	<br>
	@param    n   The number of elements in the field.<br>
	@param    n2  The size of the butterflies of this stage.<br>
	@param    n4  A quarter of n2.<br>
	*/
	private void rstage(int n, int n2, int n4, double[] data1, double[] data2, double[] data3, double[] data4) {
		int n8 = n2/8;
		int is = 0;
		int id = 2*n2;
		int i1;

		do {
	    	for (i1 = is + 1; i1 <= n; i1 += id) {
		      final double t1 = data4[i1] + data3[i1];
		      data4[i1] -= data3[i1];
		      data3[i1] = data1[i1] - t1;
		      data1[i1] += t1;
			}
			is = 2*id - n2;
			id = 4*id;
		} while (is < n);

		// With n2 = 4, n4 is 1, so the 1/sqrt(2) butterflies are skipped.
		if ((n4-1) > 0) {
			is = 0;
			id = 2*n2;
			int i2;
			do {
				for (i2 = is + 1 + n8; i2 <= n; i2 += id) {
					//  0.7071067811865475 == 1/sqrt(2)
					final double t1 = (data3[i2] + data4[i2]) * 0.7071067811865475;
					final double t2 = (data3[i2] - data4[i2]) * 0.7071067811865475;
					data4[i2] = data2[i2] - t1;
					data3[i2] = -data2[i2] - t1;
					data2[i2] = data1[i2] - t2;
					data1[i2] += t2;
				}
				is = 2*id - n2;
				id = 4*id;
			} while (is < n);

			// Twiddle butterflies run only when n8 > 1, i.e. n2 >= 16.
			if ((n8-1) > 0) {
				final double e = 2*Math.PI/n2;
				double ss1 = Math.sin(e);
				final double sd1 = ss1;
				// Triple angle identity: sin(3e) = 3 sin(e) - 4 sin^3(e).
				final double sd3 = 3*sd1 - 4*(sd1*sd1*sd1);
				double ss3 = sd3;
				double cc1 = Math.cos(e);
				final double cd1 = cc1;
				// Triple angle identity: cos(3e) = 4 cos^3(e) - 3 cos(e).
				final double cd3 = 4*(cd1*cd1*cd1) - 3*cd1;
				double cc3 = cd3;

				for (int j = 2; j <= n8; j++) {
					is = 0;
					id = 2*n2;
					// jn pairs i1 with its mirrored partner i2; e.g. n4 = 8 and j = 2 give jn = 6.
					final int jn = n4 - 2*j + 2;
					do {
						for (i1 = is + j; i1 <= n; i1 += id) {
							i2 = i1 + jn;
							double t1 = data3[i1]*cc1 + data3[i2]*ss1;
							double t2 = data3[i2]*cc1 - data3[i1]*ss1;
							double t3 = data4[i1]*cc3 + data4[i2]*ss3;
							double t4 = data4[i2]*cc3 - data4[i1]*ss3;
							final double t5 = t1 + t3;
							t3 = t1 - t3;
							t1 = t2 + t4;
							t4 = t2 - t4;
							// Each slot is read before its own overwrite further down, so
							// reordering these eight assignments changes the result.
							data3[i1] = t1 - data2[i2];
							data4[i2] = data2[i2] + t1;
							data3[i2] = -data2[i1] - t3;
							data4[i1] = data2[i1] - t3;
							data2[i2] = data1[i1] - t5;
							data1[i1] += t5;
							data2[i1] = data1[i2] + t4;
							data1[i2] -= t4;
						}
						is = 2*id - n2;
						id = 4*id;
					} while (is < n);

					//  Rotate the twiddle factors by the angle e
					final double t1 = cc1*cd1 - ss1*sd1;
					ss1 = cc1*sd1 + ss1*cd1;
					cc1 = t1;
					final double t3 = cc3*cd3 - ss3*sd3;
					ss3 = cc3*sd3 + ss3*cd3;
					cc3 = t3;
				}
			}
		}
	}

	/**
	Arranges data in bit-reversed order to prepare for a FFT.<br>
	<br>
	@param	x The field array, reordered in place.<br>
	@param	m The base two exponent order of the transform.<br>
	*/
	private void rbitrev(double[] x, int m) {
		// 257 entries hold reversal values for up to 8 bits, i.e. indices up to 256.
		int[] itab = new int[257];
		int mhalf = m/2;
		final int nbit = 1<<mhalf;

		// For odd m the table uses the rounded-up half, while nbit keeps the rounded-down half.
		if (mhalf*2 != m) mhalf = mhalf+1;		//padding for odd m

		itab[1] = 0;
		itab[2] = 1;
		int imax = 1;
		// Each round shifts the entries left and fills the new upper half with those values plus
		// one; e.g. mhalf = 2 gives 0, 2, 1, 3.
		for (int l = 2; l <= mhalf; l++) {
			imax = imax<<1;
			for (int i = 1; i <= imax; i++) {
				itab[i] = itab[i]<<1;
				itab[i+imax] = itab[i]+1;
			}
		}

		for (int k = 2; k <= nbit; k++) {
			final int j0 = itab[k]*nbit + 1;
			int i = k;
			int j = j0;
			for (int l = 2; l <= itab[k]+1; l++) {
				final double t1 = x[i];
				x[i] = x[j];
				x[j] = t1;
				i = i+nbit;
				j = j0 + itab[l];
			}
		}
	}
}
