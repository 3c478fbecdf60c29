/*
 * Gives named loggers with v, d, i, w and e levels that each take an indent delta, a label and a
 * message. Every level method has an empty body and indent always returns an empty string, so
 * nothing is written anywhere. exe walks an exception's stack trace and hands each frame to v.
 */
package com.valdario.android.wildspectramobilelite;

public class Logger {
	
	private static final boolean mLoggingEnabling = false;
	
	private String mName = "";
	
	/**
	 * Static, so one indent depth is shared by all Logger instances; only the two-argument
	 * constructor changes it, setting it back to zero when asked.
	 */
	private static int mIndent = 0;
	
	////////////////////////////////////////////////////////////////////////
	//
	// Logger
	public Logger(String name) {
		mName = name;
	}
	
	public Logger(String name, boolean initIndent) {
		mName = name;
		if (initIndent)
			mIndent = 0;
	}
	
	public void resetIndent() {
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// indent
	public static String indent(int delta) {
		return "";
	}
	////////////////////////////////////////////////////////////////////////
	//
	// v
	public void v(int indentDelta, String label, String msg) {
	}
	////////////////////////////////////////////////////////////////////////
	//
	// d
	public void d(int indentDelta, String label, String msg) {
	}
	////////////////////////////////////////////////////////////////////////
	//
	// i
	public void i(int indentDelta, String label, String msg) {
	}
	////////////////////////////////////////////////////////////////////////
	//
	// w
	public void w(int indentDelta, String label, String msg) {
	}
	////////////////////////////////////////////////////////////////////////
	//
	// e
	public void e(int indentDelta, String label, String msg) {
	}
	////////////////////////////////////////////////////////////////////////
	//
	// exe
	public void exe(Exception e) {
		StackTraceElement[] elms = e.getStackTrace();
		for (StackTraceElement elm : elms) {
			v(0, "Exception ST", elm.toString());
		}
	}
}
