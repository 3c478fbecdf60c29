/*
 * Holds a profile name, timing fields and two 100-entry arrays for times and labels. startProfile,
 * profile, stopProfile and dump all have empty bodies, so nothing is ever recorded. The static
 * genDecimalFormat builds a DecimalFormat pattern from a precision: -1 gives "#", and 3 gives
 * "0.000", with one zero after the point for each digit.
 */
package com.valdario.android.wildspectramobilelite;

import java.text.DecimalFormat;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
//
// Profile
public class Profile {
	
	static Logger mLogger = new Logger("Prof");
	
	private static final boolean mProfilingEnabling = false;
	
	private String mProfileName = "";
	private long mStartTime = 0;
	private long mPrevTime = 0;
	private long mCurrTime = 0;
	private long mTotalTime = 0;
	private long mProfileTimes[] = new long[100];
	private String mProfileLabels[] = new String[100];
	
	private int mProfileIndex = 0;
	
	////////////////////////////////////////////////////////////////////////
	//
	// Profile
	
	public Profile() {
	}
	
	public Profile(String profileName) {
		startProfile(profileName);
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// genDecimalFormat
	
	public static DecimalFormat genDecimalFormat(int precision) {
		// -1 selects whole-number formatting with "#"; any other precision, including 0, builds
		// "0." followed by that many zeros.
		if (precision == -1) {
			return new DecimalFormat("#");
		}
		
		String decFmtStr = "0.";
		for (int i=0; i<precision; ++i) {
			decFmtStr += '0';
		}
		return new DecimalFormat(decFmtStr);
	}
	
	/**
	 * Returns the internal array itself, so callers see and can change the same 100 entries.
	 */
	public long[] getTimes() {
		return mProfileTimes;
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// startProfile
	public void startProfile(String profileName) {
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// profile
	public void profile(String label, boolean stop) {
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// stopProfile
	public void stopProfile() {
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	// dump
	public void dump() {
	}
}
