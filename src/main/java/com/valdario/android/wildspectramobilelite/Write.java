/*
 * Writes the app's output files into /sdcard/WildSpectra_files/: 16-bit WAV audio cut from a
 * recording's trimmed or selected range, PNG crops of the spectrogram bitmap, text dumps of float
 * data, plain text files and a size-capped error log, and it can also hand an attachment to a send
 * chooser. The public entry points store their arguments in shared static fields (activity,
 * filename, recording description, flags), and the private workers read those fields, so each
 * entry point must set them before its worker runs. WAV output may run on a background thread,
 * bracketed by beginWriteFileNow and endWriteFileNow, which lock the screen and hold Read.mFileSem
 * for the whole write. Before most writes, moveCollidingFilename renames any existing file of the
 * same name aside, so nothing is overwritten.
 */
package com.valdario.android.wildspectramobilelite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Write {

	public static final String mErrLogFilename = "_ERR_LOG_.log";
	private static final int MAX_ERR_LOG_FILE_LEN = 4096;
	
	/**
	 * Cached result of systemIsBigEndian: -1 means not yet computed, 1 big endian, 0 little
	 * endian.
	 */
	private static int mSystemIsBigEndian = -1;
	private static boolean mErrLoggingEnabled = true;
	
	public static boolean systemIsBigEndian() {
		if (mSystemIsBigEndian == -1) {
			// Treated as big endian whenever the low byte of 1 is nonzero
			short test = 1;
			// A Java narrowing cast keeps the low-order bits whatever the hardware, so low is 1
			// here and the cached value becomes 1 on every platform; writeOneShort, writeOneInt
			// and the sample loops rely on this when they pick a byte order.
			byte low = (byte)test;
			mSystemIsBigEndian = (low != 0) ? 1 : 0;
		}
		return (mSystemIsBigEndian == 1);
	}
	
	/**
	 * Frees the name filename for a new write by renaming an existing file out of the way; does
	 * nothing if no file by that name exists.
	 */
	public static void moveCollidingFilename(MainActivity mainActivity, String filename) {
		mMainActivity = mainActivity;
    	Write.createPubDir(mMainActivity);

    	File fileOri = new File("/sdcard/WildSpectra_files/"+filename);
    	if (fileOri.exists()) {
    		boolean exists = true;
    		final String filenameOri = filename;
    		
    		final String extension = Read.getExtension(filename);
    		final String root = Read.removeExtension(filename);    		
    		// Candidates are tried in order, root_moved.ext, then root_moved_2.ext,
    		// root_moved_3.ext and so on; e.g. if a.wav and a_moved.wav both exist, a.wav becomes
    		// a_moved_2.wav.
    		filename = root+"_moved."+extension;
    		int newNameIndex = 2;
    		while (exists) {
    			final String filepath = "/sdcard/WildSpectra_files/"+filename;
                final File file = new File(filepath);
    			if (!file.exists()) {
    				break;
    			}
    			
    			filename = root+"_moved_"+Integer.toString(newNameIndex++)+"."+extension;
    		}
    		
    		final File fileOri1 = new File("/sdcard/WildSpectra_files/"+filenameOri);
    		final File fileMoved = new File("/sdcard/WildSpectra_files/"+filename);
    		fileOri1.renameTo(fileMoved);
    		mMainActivity.showToast("Renamed "+filenameOri+" to "+filename+" to avoid overwrite", true);
    	}
	}
	
	
	
	/**
	 * Returns one string per stack frame, outermost call last, or an empty array when the
	 * throwable carries no frames.
	 */
	public static String[] getStackTrace(final Throwable t) {
		final StackTraceElement[] stElms = t.getStackTrace();
		final String[] stStrs = new String[stElms.length];
		for (int i = 0; i < stElms.length; ++i) {
			stStrs[i] = stElms[i].toString();
		}
		return stStrs;
	}
	
	/**
	 * Appends one entry: a separator, the app version, the message only if it is non-null and
	 * non-empty, and the exception with its backtrace if e is non-null. All failures are
	 * swallowed, so callers can use it from their own catch blocks without any risk of it
	 * throwing.
	 */
	public static void writeErrLog(final String msg, final Throwable e) {
		if (!mErrLoggingEnabled) {
			return;
		}
		try {
			createPubDirNoErrs();
			final File dataFile = new File("/sdcard/WildSpectra_files/"+mErrLogFilename);
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile, true));
			byte[] bytes;
			
			bytes = ("\n==========").getBytes();
			bos.write(bytes, 0, bytes.length);
			bytes = ("\n\n"+MainActivity.mErrorLogAppVersionName).getBytes();
			bos.write(bytes, 0, bytes.length);
			if ( (msg != null) && (msg.length() > 0) ) {
				bytes = ("\nMessage:\n").getBytes();
				bos.write(bytes, 0, bytes.length);
				bytes = (msg).getBytes();
				bos.write(bytes, 0, bytes.length);
			}
			if (e != null) {
				bytes = ("\n\nException message:\n").getBytes();
				bos.write(bytes, 0, bytes.length);
				bytes = (e.toString()).getBytes();
				bos.write(bytes, 0, bytes.length);
				bytes = ("\n\nException backtrace:\n").getBytes();
				bos.write(bytes, 0, bytes.length);
				
				for (String stElm : getStackTrace(e)) {
					bytes = (stElm+"\n").getBytes();
					bos.write(bytes, 0, bytes.length); 
				}
			}
			bos.flush();
			bos.close();
			
			// Keep only the tail of the log once it grows too long
			if (dataFile.length() > MAX_ERR_LOG_FILE_LEN) {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
				final int fileLen = bis.available();
				final byte[] fileBytes = new byte[MAX_ERR_LOG_FILE_LEN];
				bis.skip(fileLen - MAX_ERR_LOG_FILE_LEN);
				bis.read(fileBytes, 0, MAX_ERR_LOG_FILE_LEN);
				bis.close();
				final BufferedOutputStream bos1 = new BufferedOutputStream(new FileOutputStream(dataFile, false));
				bos1.write(fileBytes, 0, fileBytes.length);
				bos1.flush();
				bos1.close();
			}
		} catch (final Exception __) {
			// Nothing to do, if we can't file an error log
			// we certainly have no way to report the problem!
		}
	}
	
	// Static Utilities
	public static File createPubDir(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		File dir = new File("/sdcard/WildSpectra_files/");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				mMainActivity.showError("Failed to create public directory at /sdcard/WildSpectra_files/. Do you have an sdcard and is it actually named 'sdcard'?");
				dir = null;
			}
		}

		return dir;
	}
	/**
	 * Same as createPubDir, but silent and without touching mMainActivity, for use where no
	 * activity is at hand such as error logging.
	 */
	public static File createPubDirNoErrs() {
		File dir = new File("/sdcard/WildSpectra_files/");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				dir = null;
			}
		}
		return dir;
	}
	public static void deleteAppStateFile() {
		final File file = new File("/sdcard/WildSpectra_files/APP_STATE.wav");
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Overwrites filename in the public directory with contents in the platform default charset,
	 * without moving an existing file aside. Returns false for an empty name or on any I/O
	 * failure, which is logged.
	 */
	public static boolean writeFileNoErrs(final String filename, final String contents) {
		if (filename.length() == 0) {
			return false;
		}
		boolean success = false;
		try {
			createPubDirNoErrs();
			final File dataFile = new File("/sdcard/WildSpectra_files/"+filename);
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile));
			byte[] bytes = contents.getBytes();
			bos.write(bytes, 0, bytes.length);
			bos.flush();
			bos.close();
			success = true;
		} catch (final Exception e) {
			Write.writeErrLog("writeFileNoErrs()", e);
		}
		return success;
	}

	/**
	 * Shared by every method below; each public entry point overwrites it, so a later call
	 * redirects toasts, dialogs and errors of any write still running.
	 */
	private static MainActivity	mMainActivity = null;
	static Logger mLogger = new Logger("Wrt");
	
	/**
	 * Name of the file being written; cleared after a WAV write finishes or fails.
	 */
	private static String				mWritingFilename = "";
	private static Recording.RecordingDesc	mRecordingDesc = null;

	private static boolean mSaveBigEndian = true;
	/**
	 * When true the saved range comes from the spectrogram trim, otherwise from the current
	 * selection.
	 */
	private static boolean mSaveAll = false;
	/**
	 * Marks the WAV output for deletion when the VM exits.
	 */
	private static boolean mWritingTempFile = false;
	/**
	 * Selects both the background thread and the progress dialog for WAV writes.
	 */
	private static boolean mShowProgressDialog = false;
	
	
	/**
	 * Stores all arguments in the static fields and starts the write. It returns true at once even
	 * when the write runs on a thread, so success or failure is only reported later through the
	 * activity's dialog and error display.
	 */
	public static boolean writeWAVFile(final MainActivity mainActivity, final String filename, final Recording.RecordingDesc recordingDesc, final boolean saveAll, final boolean temp, final boolean showProgressDialog) {
		mMainActivity = mainActivity;
		mWritingFilename = (filename.length() == 0) ? "Untitled.wav" : filename;
		mRecordingDesc = recordingDesc;
		mSaveBigEndian = false;//WAV data is written little endian
		mSaveAll = saveAll;
    	mWritingTempFile = temp;
    	mShowProgressDialog = showProgressDialog;
    		
        if (mShowProgressDialog) {
        	if (!temp) {
        		mMainActivity.showDeterminateProgressDialog("Writing file...");
        	}
        	else {
        		mMainActivity.showDeterminateProgressDialog("Writing temp file for email attachment...");
        	}
        	// Placeholder maximum; writeShortArrayFileNow replaces it once the sample count is
        	// known.
        	mMainActivity.setDeterminateProgressDialogMax(1);
        	mMainActivity.setDeterminateProgressDialogProgress(0);
        	final Thread writeFileThread = new Thread(new Runnable() {
        		@Override
        		public void run() {
        			writeShortArrayFileNow(mSaveBigEndian);
        		}
        	});
        	writeFileThread.start();
        }
        else {
        	writeShortArrayFileNow(mSaveBigEndian);
        }
        
    	return true;
	}
	
	/**
	 * Must precede any file access in a WAV write: it locks the screen and blocks until
	 * Read.mFileSem is free, so reads and writes never overlap. An acquire failure is only logged
	 * and the write continues.
	 */
	private static void beginWriteFileNow() {
		mMainActivity.lockScreen();
		try {
			Read.mFileSem.acquire();
		}
		catch (final Exception e) {
			Write.writeErrLog("Read.mFileSem.acquire();", e);
		}
		createPubDir(mMainActivity);
	}
	/**
	 * Releases the semaphore, then only when getFatalOperationCancelation is false clears the
	 * shared state, closes the dialog, unlocks the screen and finishes the activity if it asked to
	 * exit after saving.
	 */
	private static void endWriteFileNow() {
		try {
			Read.mFileSem.release();
		}
		catch (final Exception e) {
			Write.writeErrLog("Read.mFileSem.release();", e);
		}
		
		if (!mMainActivity.getFatalOperationCancelation()) {
			mWritingFilename = "";
			mRecordingDesc = null;
			
			if (mShowProgressDialog) {
				mMainActivity.closeDeterminateProgressDialog();
			}
			
			mMainActivity.unlockScreen();
			
			if (mMainActivity.getExitAfterSaving()) {
				mMainActivity.finish();
			}
		}
	}
	
	/**
	 * Writes the header and then the samples of the chosen range, converting each short to two
	 * bytes in 4096-byte chunks and stepping the progress dialog once per chunk.
	 */
	private static void writeShortArrayFileNow(final boolean saveBigEndian) {
		int tempNumShorts = 0;//temp vars
		
		try {
			beginWriteFileNow();
			moveCollidingFilename(Write.mMainActivity, mWritingFilename);
			
			final File dataFile = new File("/sdcard/WildSpectra_files/"+mWritingFilename);
			if (mWritingTempFile) {
				dataFile.deleteOnExit();
			}
			
			FileOutputStream fos = new FileOutputStream(dataFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			final short[] audioBuffer = mRecordingDesc.mRecordingSrt;
			final int numChannels = mRecordingDesc.mNumChannels;
			
			int selectStart, selectEnd;
			if (mSaveAll) {
				// The range is in spectrogram columns; multiplying by (bins - 1) gives frame
				// indices and by numChannels gives interleaved short indices. E.g. selection [10,
				// 20] with 257 bins gives frames 2560 to 5120, and with two channels shorts 5120
				// to 10240.
				int[] saveRange = mRecordingDesc.mSpectrogram.getTrim();
				saveRange[0] *= (Write.mMainActivity.getRecording().getNumSpectrumBins() - 1);
				saveRange[1] *= (Write.mMainActivity.getRecording().getNumSpectrumBins() - 1);
				tempNumShorts = saveRange[1] - saveRange[0];
				selectStart = saveRange[0]*numChannels;
				selectEnd = selectStart + tempNumShorts*numChannels;
			}
			else {
				int[] saveRange = mRecordingDesc.mSpectrogram.getSelection();
				saveRange[0] *= (Write.mMainActivity.getRecording().getNumSpectrumBins() - 1);
				saveRange[1] *= (Write.mMainActivity.getRecording().getNumSpectrumBins() - 1);
				tempNumShorts = saveRange[1] - saveRange[0];
				selectStart = saveRange[0]*numChannels;
				selectEnd = selectStart + tempNumShorts*numChannels;
			}
			
			final int numFrames = selectEnd - selectStart;//counts samples across all channels
			
			writeWAVEHeader(bos, saveBigEndian, mRecordingDesc);
			
			// With mSampleBytes of 2, each 4096-byte chunk holds 2048 samples, and the last chunk
			// may be partial. For example, 5000 samples give numFullBuffers of 2 but three writes,
			// so progress ends one past the dialog maximum.
			final int tempBufferNumBytes = 4096;
			final int tempBufferNumSamples = tempBufferNumBytes / PreferencesActivity.mSampleBytes;
			final byte[] tempByteBuf = new byte[tempBufferNumBytes];
			
			final int numFullBuffers = numFrames / tempBufferNumSamples;
			mMainActivity.setDeterminateProgressDialogMax(numFullBuffers);
			int progress = 0;
        	mMainActivity.setDeterminateProgressDialogProgress(progress);
			
			// High byte first when the host order equals the requested order, low byte first
			// otherwise; writeWAVFile passes false, and since systemIsBigEndian is true the second
			// loop runs, e.g. sample 0x1234 is written as 0x34 then 0x12.
			if ( (systemIsBigEndian() && saveBigEndian) || (!systemIsBigEndian() && !saveBigEndian) ) {
				for (int sampleIdx = selectStart; sampleIdx < selectEnd; ) {
					final int numSamplesThisBuffer = ((sampleIdx+tempBufferNumSamples) <= selectEnd) ? tempBufferNumSamples : selectEnd - sampleIdx;
					final int numBytesThisBuffer = numSamplesThisBuffer * PreferencesActivity.mSampleBytes;
					final int tmpLstSmpIdx = sampleIdx + numSamplesThisBuffer;
					// byteIdx starts at -1 because it is pre-incremented, so the first byte lands
					// at index 0. Each sample fills exactly two bytes, so numBytesThisBuffer
					// matches the bytes filled only when mSampleBytes is 2.
					for (int byteIdx = -1; sampleIdx < tmpLstSmpIdx; ++sampleIdx) {
						final short sample = audioBuffer[sampleIdx];
						tempByteBuf[++byteIdx] = (byte)( (sample & 0xff00) >>> 8 );
						tempByteBuf[++byteIdx] = (byte)( (sample & 0x00ff) >>> 0 );
					}
					bos.write(tempByteBuf, 0, numBytesThisBuffer);
					mMainActivity.setDeterminateProgressDialogProgress(++progress);
				}
			}
			else {
				for (int sampleIdx = selectStart; sampleIdx < selectEnd; ) {
					final int numSamplesThisBuffer = ((sampleIdx+tempBufferNumSamples) <= selectEnd) ? tempBufferNumSamples : selectEnd - sampleIdx;
					final int numBytesThisBuffer = numSamplesThisBuffer * PreferencesActivity.mSampleBytes;
					final int tmpLstSmpIdx = sampleIdx + numSamplesThisBuffer;
					for (int byteIdx = -1; sampleIdx < tmpLstSmpIdx; ++sampleIdx) {
						final short sample = audioBuffer[sampleIdx];
						tempByteBuf[++byteIdx] = (byte)( (sample & 0x00ff) >>> 0 );
						tempByteBuf[++byteIdx] = (byte)( (sample & 0xff00) >>> 8 );
					}
					bos.write(tempByteBuf, 0, numBytesThisBuffer);
					mMainActivity.setDeterminateProgressDialogProgress(++progress);
				}
			}
			
			bos.flush();
			bos.close();
			
			endWriteFileNow();
		}
		catch (final Exception e) {
			writeErrLog("writeFile(mMainActivity, )", e);
			
			if (mShowProgressDialog) {
				mMainActivity.closeDeterminateProgressDialog();
			}

			mMainActivity.showError("Error occurred while writing file: "+mWritingFilename);

			mWritingFilename = "";
			mRecordingDesc = null;
			
			try {
				Read.mFileSem.release();
			}
			catch (final Exception e2) {
				Write.writeErrLog("Read.mFileSem.release();", e2);
			}
			mMainActivity.unlockScreen();

			if (mMainActivity.getExitAfterSaving()) {
				mMainActivity.finish();
			}
		}
	}
	/**
	 * Emits the 44-byte PCM header: tags in reading order, numeric fields little endian. It
	 * recomputes the range exactly as writeShortArrayFileNow does and reads mRecordingDesc, so the
	 * static field must already hold the same description passed as recordingDesc.
	 */
	private static void writeWAVEHeader(final BufferedOutputStream bos, final boolean bigEndianData, final Recording.RecordingDesc recordingDesc) {
		final int fmtChunkID = 0x666d7420;
		
		final int fmtChunkSize = 0x00000010;
		
		final short audioFormat = (short)0x0001;
		
		// E.g. 44100 Hz, 2 channels, 2 bytes gives a byteRate of 176400 and a blockAlign of 4.
		final int byteRate = recordingDesc.mSampleRate * recordingDesc.mNumChannels * recordingDesc.mSampleBytes;
		
		final short blockAlign = (short)(recordingDesc.mNumChannels * recordingDesc.mSampleBytes);
		
		final int dataChunkID = 0x64617461;
		
		int tempNumShorts = 0;
		
		int selectStart, selectEnd;
		final int numChannels = mRecordingDesc.mNumChannels;
		if (mSaveAll) {
			final int[] saveRange = mRecordingDesc.mSpectrogram.getTrim();
			saveRange[0] *= (mMainActivity.getRecording().getNumSpectrumBins() - 1);
			saveRange[1] *= (mMainActivity.getRecording().getNumSpectrumBins() - 1);
			selectStart = saveRange[0]*numChannels;
			selectEnd = saveRange[1]*numChannels;
			tempNumShorts = (selectEnd - selectStart);
		}
		else {
			final int[] saveRange = mRecordingDesc.mSpectrogram.getSelection();
			saveRange[0] *= (mMainActivity.getRecording().getNumSpectrumBins() - 1);
			saveRange[1] *= (mMainActivity.getRecording().getNumSpectrumBins() - 1);
			selectStart = saveRange[0]*numChannels;
			selectEnd = saveRange[1]*numChannels;
			tempNumShorts = (selectEnd - selectStart);
		}

		final int bufferNumBytes = tempNumShorts * recordingDesc.mSampleBytes;
		
		// Equals data bytes plus 36, the header bytes after the size field; e.g. 10240 data bytes
		// give 10276.
		final int riffChunkSize = (fmtChunkSize + 0x0000000C) + (bufferNumBytes + 0x00000008);
		
		final int format = 0x57415645;
		
		// The leading tag depends on bigEndianData, so the header announces the byte order the
		// data loop will use.
		writeOneInt(bos, (!bigEndianData ? 0x52494646 : 0x52494658), true);
		writeOneInt(bos, riffChunkSize, false);
		writeOneInt(bos, format, true);
		
		writeOneInt(bos, fmtChunkID, true);
		writeOneInt(bos, fmtChunkSize, false);
		
		writeOneShort(bos, audioFormat, false);
		
		writeOneShort(bos, recordingDesc.mNumChannels, false);
		
		writeOneInt(bos, recordingDesc.mSampleRate, false);
		
		writeOneInt(bos, byteRate, false);
		
		writeOneShort(bos, blockAlign, false);
		
		// Bits per sample, e.g. 2 bytes give 16.
		writeOneShort(bos, (short)(recordingDesc.mSampleBytes * 0x08), false);
		
		writeOneInt(bos, dataChunkID, true);
		
		writeOneInt(bos, bufferNumBytes, false);
	}
	/**
	 * bos.write keeps only the low 8 bits of its argument, so each call emits one byte. With
	 * systemIsBigEndian true, bigEndian true writes the high byte first and false the low byte
	 * first. Exceptions are dropped silently.
	 */
	private static void writeOneShort(final BufferedOutputStream bos, final short value, final boolean bigEndian) {
		try {
			if ( (systemIsBigEndian() && bigEndian) || (!systemIsBigEndian() && !bigEndian) ) {
				bos.write((value & 0xff00) >>> 8);
				bos.write((value & 0x00ff) >>> 0);
			}
			else {
				bos.write((value & 0x00ff) >>> 0);
				bos.write((value & 0xff00) >>> 8);
			}
		}
		catch (final Exception e) {
		}
	}
	/**
	 * Same byte-order rule as writeOneShort over four bytes; e.g. 16 written with bigEndian false
	 * gives 10 00 00 00 in hex.
	 */
	private static void writeOneInt(final BufferedOutputStream bos, final int value, final boolean bigEndian) {
		try {
			if ( (systemIsBigEndian() && bigEndian) || (!systemIsBigEndian() && !bigEndian) ) {
				bos.write((value & 0xff000000) >>> 24);
				bos.write((value & 0x00ff0000) >>> 16);
				bos.write((value & 0x0000ff00) >>> 8);
				bos.write((value & 0x000000ff) >>> 0);
			}
			else {
				bos.write((value & 0x000000ff) >>> 0);
				bos.write((value & 0x0000ff00) >>> 8);
				bos.write((value & 0x00ff0000) >>> 16);
				bos.write((value & 0xff000000) >>> 24);
			}
		}
		catch (final Exception e) {
		}
	}
	
	
	

	/**
	 * Writes the first numData values, each truncated toward zero by the int cast, one per line,
	 * with a blank line after every PreferencesActivity.mTransformFrames values. The whole text is
	 * built in memory and written at once. Every exception is swallowed, so a zero frame count
	 * (division by zero) leaves an empty file and nothing is reported.
	 */
	public static void writeTextFile(final MainActivity mainActivity, String filename, float[] data, final int numData) {
		mMainActivity = mainActivity;
		
		filename = (filename.length() == 0) ? "Untitled.txt" : filename;
		try {
			moveCollidingFilename(Write.mMainActivity, filename);
			final File dataFile = new File("/sdcard/WildSpectra_files/"+filename);
			final FileOutputStream fos = new FileOutputStream(dataFile);
			final BufferedOutputStream bos = new BufferedOutputStream(fos);

			int breakMod = PreferencesActivity.mTransformFrames;
			String str = "";
			for (int i = 0; i < numData; ++i) {
				str += (int)data[i]+"\n";
				// E.g. with breakMod 4, a blank line follows indices 3, 7, 11 and so on.
				if ((i % breakMod) == breakMod - 1) {
					str += "\n";
				}
			}
			bos.write(str.getBytes());
			
			bos.flush();
			bos.close();
		}
		catch (final Exception e) {
		}
	}



	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	// Save PNG image (no thread)
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static void writePNGFile(final MainActivity mainActivity, final String filename, final Recording.RecordingDesc recordingDesc, final boolean saveAll) {
		mMainActivity = mainActivity;
		mWritingFilename = (filename.length() == 0) ? "Untitled.png" : filename;
		mRecordingDesc = recordingDesc;
		mSaveAll = saveAll;
        mWritingTempFile = mShowProgressDialog = false;

        writePNGFileNow();
	}
	private static void writePNGFileNow() {
		final Spectrogram spectrogram = mRecordingDesc.mSpectrogram;
		Bitmap bitmap = spectrogram.getSpectrogramBM();
		final int height = bitmap.getHeight();
		
		// Here the range is used directly as bitmap columns, not scaled by the bin count as for
		// audio; e.g. trim [100, 400] yields a 300-pixel-wide image at full height.
		if (mSaveAll) {
			int[] saveRange = spectrogram.getTrim();
			final int width = saveRange[1] - saveRange[0];
			MainView.BitmapCanvas bmcv = new MainView.BitmapCanvas(width, height);
			final Rect src = new Rect(saveRange[0], 0, saveRange[1], height);
	        final Rect dst = new Rect(0, 0, width, height);
	        bmcv.mCV.drawBitmap(bitmap, src, dst, null);
	        bitmap = bmcv.mBM;
		}
		else {
			int[] saveRange = spectrogram.getSelection();

			final int width = saveRange[1] - saveRange[0];
			final Rect src = new Rect(saveRange[0], 0, saveRange[1], height);
	        final Rect dst = new Rect(0, 0, width, height);
			MainView.BitmapCanvas bmcv = new MainView.BitmapCanvas(width, height);
	        bmcv.mCV.drawBitmap(bitmap, src, dst, null);
	        bitmap = bmcv.mBM;
		}
		
		try {
			final File tempFile = new File("/sdcard/WildSpectra_files/");
			tempFile.mkdirs();
			moveCollidingFilename(Write.mMainActivity, mWritingFilename);
			final File dataFile = new File("/sdcard/WildSpectra_files/"+mWritingFilename);
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
		}
		catch (final Exception e) {
			// Failures are discarded; the caller receives no sign that the image was not saved.
			final String s = e.getMessage();
		}
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	// Email
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static void sendAttachmentEmail(final MainActivity mainActivity, final String subject, final String body, final String url, final String mimeType) {
		mMainActivity = mainActivity;
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		final Uri attachment = Uri.parse(url);
		sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
		sendIntent.setType(mimeType);
		try {
			mMainActivity.startActivity(Intent.createChooser(sendIntent, "Email:"));
		}
		catch (final ActivityNotFoundException e) {
			writeErrLog("sendAttachmentEmail()", e);
			mMainActivity.showError("Failed to find an email app that could process this message. Try the K-9 app on the Market. If you are certain you have this app installed, please report this as a bug to the developer.");
		}
	}
	public static void sendPNGEmail() {
	}
	public static void sendWAVEmail() {
	}
}
