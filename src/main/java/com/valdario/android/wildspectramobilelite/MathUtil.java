/*
 * Base-2 logarithms for double, float and int, plus a test method whose asserts run only when Java
 * assertions are enabled.
 */
package com.valdario.android.wildspectramobilelite;

public class MathUtil {

	public static double log2(double num) {
		// Base-2 logarithm
		return Math.log(num) / Math.log(2.0);
	}

	public static float log2(float num) {
		// Base-2 logarithm
		return (float)(Math.log(num) / Math.log(2.0));
	}

	/**
	 * Scans bits 31 down to 1 for the first set one, so 10 (binary 1010) gives 3 and 1 gives 0;
	 * bit 0 is never checked, and negatives are caught first.
	 */
	public static int log2(int num) {
		// Index of the highest set bit; 0 for non-positive numbers
		int log = 0;
		if (num < 0) {
			log = 0;
		} else if (num == 0) {
			log = 0;
		} else {
			for (int ii=31; ii>0; ii--) {
				if ((1<<ii & num) != 0) {
					log = ii;
					break;
				}
			}
		}
		return log;
	}

	public static void test() {
		assert log2(1.0) == 0;
		assert log2(2.0) == 1;
		assert log2(4.0) == 2;
		assert log2(8.0) == 3;
		assert log2(16.0) == 4;

		assert log2(1.0f) == 0;
		assert log2(2.0f) == 1;
		assert log2(4.0f) == 2;
		assert log2(8.0f) == 3;
		assert log2(16.0f) == 4;

		assert log2(1) == 0;
		assert log2(2) == 1;
		assert log2(4) == 2;
		assert log2(8) == 3;
		assert log2(16) == 4;
	}

}
