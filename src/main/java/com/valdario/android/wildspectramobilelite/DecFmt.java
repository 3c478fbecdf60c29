/*
 * Formats a double as fixed-point text whose integer part is left-padded with spaces to a column
 * width, so decimal separators line up; NaN and both infinities become NaN and Inf. The
 * one-argument d2s uses static defaults, which the setters change while ignoring negatives.
 */
package com.valdario.android.wildspectramobilelite;

import java.text.DecimalFormat;

public class DecFmt {

	private static int defaultIntWidth_ = 6;
	private static int defaultPrecision_ = 6;
	
	public static String d2s(double x, int intWidth, int precision) {
		String xStr;
		if (Double.isNaN(x))
			xStr = "NaN";
		else if (Double.isInfinite(x))
			xStr = "Inf";
		else {
			String formatStr = "0.";
			for (int i=0; i<precision; ++i)
				formatStr = formatStr+"0";
			DecimalFormat nf = new DecimalFormat(formatStr);
			xStr = nf.format(x);
			// The point is the locale's decimal separator, a comma in some locales.
			final char decPt = nf.getDecimalFormatSymbols().getDecimalSeparator();
			// With precision 0 the pattern is "0." and DecimalFormat then always prints the
			// separator, e.g. "3.", so it is stripped.
			if (xStr.endsWith(String.valueOf(decPt)))
				xStr = xStr.substring(0, xStr.length()-1);
			int decPtPos = xStr.indexOf(decPt);
			if (decPtPos == -1)
				decPtPos = xStr.length();
			// Pads until the separator sits at index intWidth: 3.14 with width 6 gets five spaces;
			// a minus sign counts toward the width.
			for (int i=decPtPos; i<intWidth; ++i)
				xStr = " "+xStr;
		}
		return xStr;
	}
	public static String d2s(double x) {
		return d2s(x, defaultIntWidth_, defaultPrecision_);
	}
	public static void setDefaultIntWidth(int val) {
		if (val >= 0)
			defaultIntWidth_ = val;
	}
	public static void setDefaultPrecision(int val) {
		if (val >= 0)
			defaultPrecision_ = val;
	}
}
