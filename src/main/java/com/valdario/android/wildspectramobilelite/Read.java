/*
 * Loads WAVE audio into the main activity's recording, either from a file path on a worker thread
 * or from a stream the caller already opened. readFile checks the extension and opens a progress
 * dialog. Its worker thread locks the screen, takes mFileSem, opens the file and hands the stream
 * to readWaveFile, while readStream calls readWaveFile directly on the caller's thread.
 * readWaveFile parses a fixed 44-byte header, has the recording allocate its buffers, converts the
 * samples to 16-bit shorts and then calls finishPostRead. The static fields mMainActivity and
 * mFilename are shared by these calls, so errors and progress go to the activity passed most
 * recently.
 */
package com.valdario.android.wildspectramobilelite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.Collator;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

public class Read
{					
	/**
	 * Only used here in the message of the exception thrown when Write.createPubDir returns null.
	 */
	public static final String mPublicPath = "/sdcard/WildSpectra_files/";
	public static final String mFileExtWave = "wav";
	public static final String mAppStateFilename = "APP_STATE.wav";

	static Logger mLogger = new Logger("Read");
	
	//Sorts directories before files, then by name using the locale's collator.
	public static class FileNameComparator implements Comparator
	{
		/**
		 * Collator.getInstance() uses the default locale, so names sort by that locale's rules
		 * rather than by raw character codes.
		 */
		private Collator c = Collator.getInstance();
		public int compare(Object o1, //returns negative if o1<o2
						   Object o2)
		{
			// The same object compares equal without any filesystem query.
			if (o1 == o2)
				return 0;
			File f1 = (File)o1;
			File f2 = (File)o2;
			// Two directories, two files, or entries that are neither (isFile and isDirectory both
			// false) all fall through to the name comparison.
			if (f1.isDirectory() && f2.isFile())
				return -1;
			if (f1.isFile() && f2.isDirectory())
				return 1;
			return c.compare(f1.getName(), f2.getName());	
		}
	}
	
	public static String getExtension(String filename)
	{
		// Example: "song.final.wav" gives "wav", and a name with no dot gives "".
		int lastDecimalPos = filename.lastIndexOf('.');
		return lastDecimalPos == -1 ? "" : filename.substring(lastDecimalPos+1, filename.length());
	}

	public static String removeExtension(String filename)
	{
		int lastDecimalPos = filename.lastIndexOf('.');
		// Strips only an extension of at most four characters. "clip.wav" (length 8, dot at 4, 4
		// >= 3) becomes "clip", but "notes.backup" (length 12, dot at 5, 5 < 7) is returned
		// unchanged.
		if (lastDecimalPos != -1 && lastDecimalPos >= filename.length()-5)
			return filename.substring(0, lastDecimalPos);
		return filename;
	}

	public static String removePath(String pathAndFilename)
	{
		int lastSlashPos = pathAndFilename.lastIndexOf('/');
		if (lastSlashPos != -1)
			if (lastSlashPos == pathAndFilename.length()-1)
				pathAndFilename = "_";
			else
				pathAndFilename = pathAndFilename.substring(lastSlashPos+1, pathAndFilename.length());
		return pathAndFilename;
	}

	public static String cleanupFilename(String filename)
	{
		// The extension is removed first, under removeExtension's four-character rule, and then
		// tabs, newlines, spaces and slashes become underscores. For example, "my clip.wav"
		// becomes "my_clip".
		return removeExtension(filename).replace('\t', '_').replace('\n', '_').replace(' ', '_').replace('/', '_');
	}

	private static MainActivity mMainActivity = null;
	/**
	 * One permit. The worker holds it from before the file is opened until after the stream is
	 * closed, on both the success path and the failure path.
	 */
	public static Semaphore mFileSem = new Semaphore(1);
	private static String mFilename = "";
	/**
	 * Returns at once. The actual read runs on a new thread, and failures are reported through the
	 * activity and the error log rather than to the caller.
	 */
	public static void readFile(MainActivity mainActivity,
								String filePath)
	{
		mMainActivity = mainActivity;
		
		String extension = getExtension(filePath);
		FileType fileType = FileType.UNKNOWN;
		if (extension.equalsIgnoreCase(mFileExtWave))
			fileType = FileType.WAVE;
		if (fileType == FileType.UNKNOWN)
		{
		    mMainActivity.showError("Unknown file extension.\n\nLegal options (case insensitive):\n'" + mFileExtWave + "'");
		}
		else
		{
			// The worker thread reads the path from this static field, not from the parameter.
			mFilename = filePath;

	    	mMainActivity.showDeterminateProgressDialog("Reading file...");
	    	// A maximum of 0 is only a placeholder, because readWaveFile sets the real chunk count
	    	// once it has parsed the header.
	    	mMainActivity.setDeterminateProgressDialogMax(0);
	    	mMainActivity.setDeterminateProgressDialogProgress(0);
		    
			//Read on a worker thread so the UI thread can render the progress dialog
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						new Profile().startProfile("readFile() thread");
						mMainActivity.lockScreen();

						String extension = getExtension(mFilename);
						FileType fileType = FileType.UNKNOWN;
						if (extension.equalsIgnoreCase(mFileExtWave))
							fileType = FileType.WAVE;
						
						try
						{
							mFileSem.acquire();
						}
						catch (Exception e)
						{
							Write.writeErrLog("mFileSem.acquire();", e);
						}
						
						// A null directory becomes an exception, so the catch below releases the
						// permit and closes the dialog.
						File dir = Write.createPubDir(mMainActivity);
						if (dir == null)
							throw new Exception("Failed to create dir " + mPublicPath);
					
						File dataFile = new File(mFilename);
						FileInputStream fis = new FileInputStream(dataFile);
						BufferedInputStream bis = new BufferedInputStream(fis);
						
						// On a freshly opened file stream, available() is taken as the file length
						// for the header-size check.
						int fileLen = bis.available();
						
						if (fileType == FileType.WAVE)
						{
							final int waveHeaderLen = 44;
							// A file that is too short only shows an error and then continues to
							// the normal close and release below.
							if (fileLen < waveHeaderLen)
								mMainActivity.showError("File too short to contain a WAVE header (min " + waveHeaderLen + " bytes)");
							else
							{
								// A false return is turned into an exception so the cleanup in the
								// catch block runs.
								if (!readWaveFile(fis, bis))
									throw new Exception("File read error");
							}
						}

						bis.close();
						mMainActivity.unlockScreen();
						mMainActivity.closeDeterminateProgressDialog();
						
						try
						{
							mFileSem.release();
						}
						catch (Exception e)
						{
							Write.writeErrLog("mFileSem.release();", e);
						}
					}
					catch (Exception e)
					{
						Write.writeErrLog("File read failed", e);
						try
						{
							mFileSem.release();
						}
						catch (Exception e2)
						{
							Write.writeErrLog("mFileSem.release();", e2);
						}
						mMainActivity.closeDeterminateProgressDialog();
						mMainActivity.unlockScreen();
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Synchronous. It uses no progress setup, no semaphore and no screen lock, and it does not
	 * close bis. Returns readWaveFile's result.
	 */
	public static boolean readStream(MainActivity mainActivity,
								     BufferedInputStream bis)
	{
		mMainActivity = mainActivity;
		return readWaveFile(null, bis);
	}
	
	public enum FileType
	{
		UNKNOWN,
		WAVE
	};
   
	private static boolean readWaveFile(FileInputStream fis,
									    BufferedInputStream bis)
	{
		// The header is read as twelve fixed fields totalling 44 bytes, the same as waveHeaderLen
		// in readFile. Chunk IDs are read with the big-endian flag and sizes with the
		// little-endian flag, and the stored sub-chunk size is never used to skip bytes. Samples
		// are later read in 4096-byte chunks.
		final int tempBufferNumBytes = 4096;
		
		//READ THE HEADER!
		
		int riffChunkID = readOneInt(bis, true);
		readOneInt(bis, false);//chunk size
		int format = readOneInt(bis, true);
		
		int fmtChunkID = readOneInt(bis, true);
		readOneInt(bis, false);//sub-chunk size
		readOneShort(bis, false);//audio format
		short numChannels = readOneShort(bis, false);
		int sampleRate = readOneInt(bis, false);
		readOneInt(bis, false);//byte rate
		readOneShort(bis, false);//block align
		short bitsPerSample = readOneShort(bis, false);

		int dataChunkID = readOneInt(bis, true);
		int bufferNumBytes = readOneInt(bis, false);
		
		// All fields are read before any check, and each failed check shows the same message and
		// returns false.
		if ((riffChunkID != 1380533830 && riffChunkID != 1380533848))//RIFF or RIFX
		{
			mMainActivity.showError("Invalid WAVE header");
			return false;
		}
		
		if (format != 1463899717)//WAVE
		{
			mMainActivity.showError("Invalid WAVE header");
			return false;
		}
		
		if (fmtChunkID != 1718449184)//fmt
		{
			mMainActivity.showError("Invalid WAVE header");
			return false;
		}
		
		if (dataChunkID != 1684108385)//data
		{
			mMainActivity.showError("Invalid WAVE header");
			return false;
		}
		
		// The size is read as a signed int, so a negative value is rejected. Only 8-bit and 16-bit
		// samples are accepted.
		if (bufferNumBytes < 0 || (bitsPerSample != 8 && bitsPerSample != 16))
		{
			mMainActivity.showError("Invalid WAVE header");
			return false;
		}
		
		//The data chunk cannot hold more bytes than remain in the file
		int remainingBytes;
		try
		{
			remainingBytes = bis.available();
		}
		catch (Exception e)
		{
			Write.writeErrLog("File read failed", e);
			mMainActivity.showFatalExceptionError("File read failed.", e);
			return false;
		}
		// Example: a header that declares 1,000,000 data bytes with only 600 bytes left in the
		// stream is cut to 600.
		if (bufferNumBytes > remainingBytes)
			bufferNumBytes = remainingBytes;
		
		// Counts samples over all channels together. For 16-bit data, 1001 bytes give 500 samples
		// and the odd byte is ignored.
		final int numSamples = bitsPerSample==8 ? bufferNumBytes : bufferNumBytes/2;
		
		final boolean bigEndian = riffChunkID == 1380533848;//RIFX files are big endian
		
		byte[] audioBufferByt = null;
		short[] audioBufferSrt = null;
		
		if (bitsPerSample == 8)
		{
			try
			{
				// The 8-bit path needs both the raw bytes and a short buffer of the same length
				// for the widened values.
				audioBufferByt = new byte[bufferNumBytes];
				audioBufferSrt = new short[bufferNumBytes];
			}
			catch (OutOfMemoryError e)
			{
				mLogger.v(0, "readWaveFile", "OUT OF MEMORY");
				mMainActivity.showFatalError("File read failed. Perhaps it was too large to fit into memory. Please read the docs for more information.");
				return false;
			}
		}
		else if (bitsPerSample == 16)
		{
			try
			{
				// OutOfMemoryError is caught here, so a file too large for memory produces a
				// message and a false return instead of an uncaught error.
				audioBufferSrt = new short[bufferNumBytes/2];
			}
			catch (OutOfMemoryError e)
			{
				mLogger.v(0, "readWaveFile", "OUT OF MEMORY");
				mMainActivity.showFatalError("File read failed. Perhaps it was too large to fit into memory. Please read the docs for more information.");
				return false;
			}
		}
		
		// The 16-bit buffer is always allocated: 8-bit samples are widened into it below, so the
		// recording holds 2 bytes per sample either way.
		if (!mMainActivity.getRecording().allocateSpectrogramForFileRead(numChannels,
																		 sampleRate,
																		 (short)2,
																		 audioBufferByt,
																		 audioBufferSrt))
		{
			mLogger.v(0, "readWaveFile", "Failed to allocate spectrogram");
			mMainActivity.showFatalError("File read failed to allocate spectrogram. Perhaps it was too large to fit into memory. Please read the docs for more information.");
			return false;
		}

		// This gives 1 or 2 bytes per sample, so a 4096-byte chunk holds 4096 or 2048 samples.
		int bytesPerSample = bitsPerSample / 8;
		int tempBufferNumSamples = tempBufferNumBytes / bytesPerSample;
		byte[] tempByteBuf = new byte[tempBufferNumBytes];

		// Uses integer division, so a trailing partial chunk is not counted. For example, 5000
		// 16-bit samples give a maximum of 2, while the loop below reads 3 chunks.
		int numTempBuffers = numSamples / tempBufferNumSamples;
		int progress = 0;
		mMainActivity.setDeterminateProgressDialogMax(numTempBuffers);
		mMainActivity.setDeterminateProgressDialogProgress(progress);
		
		//16-bit samples are read here in chunks, 8-bit ones in the else branch below
		if (audioBufferByt == null)
		{
			try
			{
				// When systemIsBigEndian() agrees with the file's flag, the first byte of each
				// pair becomes the high byte; otherwise the second byte does.
				if ((Write.systemIsBigEndian() && bigEndian) || (!Write.systemIsBigEndian() && !bigEndian))
				{
					// sampleIdx is advanced by the inner loop, not by this loop's header.
					for (int sampleIdx = 0;  sampleIdx < numSamples;  )
					{
						int numSamplesThisBuffer;
						if (sampleIdx+tempBufferNumSamples <= numSamples)
							numSamplesThisBuffer = tempBufferNumSamples;
						else
							numSamplesThisBuffer = numSamples - sampleIdx;
						final int numBytesThisBuffer = numSamplesThisBuffer * bytesPerSample;
						
						bis.read(tempByteBuf, 0, numBytesThisBuffer);
	
						byte hi, lo;
						
						int lastIdx = sampleIdx + numSamplesThisBuffer;
						// bufIdx starts at -1 and is pre-incremented, so the pairs read are bytes
						// (0,1), (2,3), and so on.
						int bufIdx = -1;
						for (/*declared in outer loop above*/;  sampleIdx < lastIdx;  sampleIdx++)
						{
							bufIdx++;
							hi = tempByteBuf[bufIdx];
							bufIdx++;
							lo = tempByteBuf[bufIdx];
							// The masks keep sign extension of lo from reaching the high byte. For
							// example, hi 0x12 and lo 0x80 give 0x1280.
							audioBufferSrt[sampleIdx] = (short)(((short)(hi << 8) & (short)0xff00) | (short)(lo & (short)0x00ff));
						}
						
						// The progress dialog advances by one step for each chunk.
						mMainActivity.setDeterminateProgressDialogProgress(++progress);
					}
				}
				else
				{
					for (int sampleIdx = 0;  sampleIdx < numSamples;  )
					{
						int numSamplesThisBuffer;
						if (sampleIdx+tempBufferNumSamples <= numSamples)
							numSamplesThisBuffer = tempBufferNumSamples;
						else
							numSamplesThisBuffer = numSamples - sampleIdx;
						final int numBytesThisBuffer = numSamplesThisBuffer * bytesPerSample;
						
						bis.read(tempByteBuf, 0, numBytesThisBuffer);
					
						byte hi, lo;
						
						int lastIdx = sampleIdx + numSamplesThisBuffer;
						int bufIdx = -1;
						for (/*declared in outer loop above*/;  sampleIdx < lastIdx;  sampleIdx++)
						{
							bufIdx++;
							hi = tempByteBuf[bufIdx];
							bufIdx++;
							lo = tempByteBuf[bufIdx];
							// Same loop as above, with the roles of the two bytes swapped.
							audioBufferSrt[sampleIdx] = (short)(((short)(lo << 8) & (short)0xff00) | (short)(hi & (short)0x00ff));
						}
						
						mMainActivity.setDeterminateProgressDialogProgress(++progress);
					}
				}
			}
			catch (Exception e)
			{
				Write.writeErrLog("File read failed", e);
				mMainActivity.showFatalExceptionError("File read failed.", e);
				return false;
			}
		}
		else
		{
			try
			{
				// 8-bit samples are unsigned around 128. Example: 0x80 gives 0 and 0xff gives 32512.
				bis.read(audioBufferByt, 0, numSamples);
				for (int sampleIdx = 0;  sampleIdx < numSamples;  sampleIdx++)
					audioBufferSrt[sampleIdx] = (short)(((audioBufferByt[sampleIdx] & 0xff) - 128) << 8);
			}
			catch (Exception e)
			{
				Write.writeErrLog("File read failed", e);
				mMainActivity.showFatalExceptionError("File read failed.", e);
				return false;
			}
		}

		try
		{
			//Perform additional post-read processing
			mMainActivity.getRecording().finishPostRead();
		}
		catch (Exception e)
		{
			Write.writeErrLog("File read failed", e);
			mMainActivity.showFatalExceptionError("File read failed.", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads four bytes and assembles them according to the order rule used for samples. Bytes 00
	 * 00 01 02 give 258 when the orders match, and 0x02010000 when they do not. Bytes missing at
	 * the end of the stream stay 0, and an exception returns 0.
	 */
	private static int readOneInt(BufferedInputStream bis,
							     boolean bigEndian)
	{
		int result = 0;
		
		try
		{
			byte[] intBytes = new byte[4];
			bis.read(intBytes);

			if ((Write.systemIsBigEndian() && bigEndian) || (!Write.systemIsBigEndian() && !bigEndian))
			{
				// Masking after each shift discards the sign bits that a negative byte brings in
				// when widened to int.
				int a1 = (intBytes[0] << 24) & 0xff000000;
				int a2 = (intBytes[1] << 16) & 0x00ff0000;
				int a3 = (intBytes[2] << 8)  & 0x0000ff00;
				int a4 =  intBytes[3] 		 & 0x000000ff;
				result = a1 | a2 | a3 | a4;
			}
			else
			{
				int a1 = (intBytes[3] << 24) & 0xff000000;
				int a2 = (intBytes[2] << 16) & 0x00ff0000;
				int a3 = (intBytes[1] << 8)  & 0x0000ff00;
				int a4 =  intBytes[0] 		 & 0x000000ff;
				result = a1 | a2 | a3 | a4;
			}

		}
		catch (Exception e)
		{
			return result;
		}

		return result;
	}

	/**
	 * The two-byte counterpart of readOneInt. Bytes 01 02 give 0x0102 when the orders match and
	 * 0x0201 when they do not.
	 */
	private static short readOneShort(BufferedInputStream bis,
									  boolean bigEndian)
	{
		short result = 0;
		
		try
		{
			byte[] shortBytes = new byte[2];
			bis.read(shortBytes);

			if ((Write.systemIsBigEndian() && bigEndian) || (!Write.systemIsBigEndian() && !bigEndian))
			{
				short a1 = (short)((shortBytes[0] << 8) & 0xff00);
				short a2 = (short)( shortBytes[1]  	 	& 0x00ff);
				result = (short)(a1 | a2);
			}
			else
			{
				short a1 = (short)((shortBytes[1] << 8) & 0xff00);
				short a2 = (short)( shortBytes[0]  	 	& 0x00ff);
				result = (short)(a1 | a2);
			}

		}
		catch (Exception e)
		{
			return result;
		}

		return result;
	}
}
