/*
 * Keeps a fixed table of tip texts keyed by the TIP_ tag constants, along with the set of tags
 * already shown. showTip shows a tip through the owner activity only when it is forced or not yet
 * shown, then records the tag and rewrites the whole history file. readTipsHistory loads tags from
 * a stream the caller opens, and eraseTipsHistory deletes the file and clears the set. Read, write
 * and delete errors are swallowed, leaving the in-memory set as it was.
 */
package com.valdario.android.wildspectramobilelite;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TipsManager
{
	/**
	 * Filled once in the constructor and never changed afterwards.
	 */
	private Map<String, String> mTips = new HashMap<String, String>();
	private MainActivity mOwner = null;
	/**
	 * A set, so a tag shown several times is stored and written only once.
	 */
	private Set<String> mTipsShown = new HashSet<String>();
	public static final String mTipsHistoryFilename = "TipsHistory.txt";

	public static final String TIP_DB_VIEW = "DB_VIEW";
	public static final String TIP_RECORDING_UI = "RECORDING_UI";
	public static final String TIP_SKIPPED_SPECTRA = "SKIPPED_SPECTRA";
	public static final String TIP_BUFFER_LENGTH = "BUFFER_LENGTH";
	public static final String TIP_SPECTROGRAM_HEIGHT = "SPECTROGRAM_HEIGHT";
	public static final String TIP_BEAT_COUNTER_DOCUMENTATION = "BEAT_COUNTER_DOCUMENTATION";
	public static final String TIP_BEAT_COUNTER_VIEW = "BEAT_COUNTER_VIEW";
	public static final String TIP_BEAT_COUNTER_PURCHASE_REQUEST = "BEAT_COUNTER_PURCHASE_REQUEST";
	
	
	/**
	 * The owner is the activity used for showing tips and for opening and deleting the history
	 * file.
	 */
	public void setOwner(MainActivity owner)
	{
		mOwner = owner;
	}
	public TipsManager(MainActivity owner)
	{
		super();
		mOwner = owner;
		mTips.put(TIP_DB_VIEW, "You can choose from various spectrum types (amplitude, power, dB, sub-octaves-bands) in the preferences.");
		mTips.put(TIP_RECORDING_UI, "Many aspects of the display can be modified on-the-fly during recording. " +
								    "The tutorial has more information.");
		mTips.put(TIP_SKIPPED_SPECTRA, "If you experience significant skipped spectra, " +
									   "there are many ways to alleviate the problem. " +
									   "The tutorial has more information."); 
		mTips.put(TIP_BUFFER_LENGTH, "If you are getting very short recording buffers, " +
									 "there are some ways to alleviate the problem " +
									 "(excepting that the lite version is limited to 10s). " +
									 "The tutorial has more information.");
		mTips.put(TIP_SPECTROGRAM_HEIGHT, "If the spectrogram is not tall enough for you, " +
										  "the preferences enable you to increase the transform size " +
										  "or set a minimum display height.");
		mTips.put(TIP_BEAT_COUNTER_DOCUMENTATION, "Before attempting to use the beat-counter to regulate a mechanical watch, " +
												  "please read the relevant sections of the built-in tutorial (see Extras menu) " +
				"AND watch the video tutorial (available on YouTube).");
		mTips.put(TIP_BEAT_COUNTER_PURCHASE_REQUEST, "Even though the beat-counting functionality is fully enabled in the Lite version, " +
				"please consider purchasing the Pro version to support my hard work. " +
				"Thank you.");
		mTips.put(TIP_BEAT_COUNTER_VIEW, "When using the beat-counter, it is strongly recommended that you disable the level meter, " +
				                         "waveform, and spectrum; " +
				                         "set the minimum spectrogram height to 'None'; " +
				                         "and " +
				                         "set the fastest max recording frame rate. " +
				                         "See the built-in tutorial for more information.");
	}
	
	public void eraseTipsHistory()
	{
		try
		{
			// The set is cleared only if deleteFile does not throw.
			mOwner.deleteFile(mTipsHistoryFilename);
			mTipsShown.clear();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	public void readTipsHistory(FileInputStream fileInputStream)
	{
		try
		{
			BufferedInputStream bis = new BufferedInputStream(fileInputStream);
			// available() is taken as the whole file length, and the file is read in a single
			// call.
			final int fileLen = bis.available();
			final byte[] fileBytes = new byte[fileLen];
			bis.read(fileBytes, 0, fileLen);
			bis.close();

			// Decoded with the platform default charset. trim removes a trailing "\r" or spaces,
			// and an empty file adds one "" entry.
			final String[] fileLines = new String(fileBytes).split("\n");
			
			for (String line : fileLines)
			{
				line = line.trim();
				mTipsShown.add(line);
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	public void writeTipsHistory()
	{
		try
		{
			// openFileOutput without append mode replaces the file, so it always holds exactly the
			// current set.
			BufferedOutputStream bos = new BufferedOutputStream(mOwner.openFileOutput(mTipsHistoryFilename, Context.MODE_WORLD_READABLE));
			for (String tag : mTipsShown)
			{
				bos.write(tag.getBytes(), 0, tag.length());
				// Each tag goes on its own line, which matches the split on "\n" in
				// readTipsHistory.
				bos.write('\n');
			}
	        bos.flush();
	        bos.close();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	public boolean hasTipBeenShown(String tag)
	{
		return mTipsShown.contains(tag);
	}
	
	public boolean showTip(String tag,
						   boolean force)
	{
		boolean shown = false;
		// force shows the tip even if it was shown before, and the tag is still recorded.
		if (force || !hasTipBeenShown(tag))
		{
			mOwner.showTip(mTips.get(tag));
			mTipsShown.add(tag);
			// Saved at once, so a tip shown before the app stops is not shown again after restart.
			writeTipsHistory();
			shown = true;
		}
		return shown;
	}
}
