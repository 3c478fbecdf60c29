/*
 * Holds an ASSERT logger; assrt accepts a condition and does nothing with it.
 */
package com.valdario.android.wildspectramobilelite;

public class MyAssert {
	static Logger mLogger = new Logger("ASSERT");
	
	public static void assrt(boolean condition) {
	}
}
