package com.valdario.android.wildspectramobilelite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds per-bin spectra from interleaved transform output, optional octave-band sums, and
 * occasional gain hints. All settings are read from static fields of PreferencesActivity.
 */
public class Recording
{
  public int mSpectrumMethod = 0;
  private Logger mLogger = new Logger("Rec");
  private MainActivity mOwner = null;
  private MainView mMainView = null;
  private long mTimeOfLastSpectraBrightnessToast;
  private float[] mSpectrumFlt;
  private int[] mSpectrumQuant;
  private int[] mOctaveBandSpectralBinEdges;
  private List<float[]> mOctaveBandPrimaries;
  private float[] mOctaveBands;
  private int mBaseFrequencyNumBins;
  private boolean[] mNonWeakSpectraHistory;
  private boolean[] mNonStrongSpectraHistory;

  /**
   * Records whether the newest spectrum looked weak or strong. At most every 30 seconds, it shows
   * a toast when fewer than half of the kept history passed. startIdx and endIdx step over
   * real/imaginary pairs, so each step reads one bin.
   */
  private void showOccasionalHelpMessages(int startIdx, int endIdx)
  {
    if (PreferencesActivity.mShowOccasionalHelpMsgs != 0)
    {
      int numNonWeak = 0;
      int numNonStrong = 0;
      long nonWeakCutoff = 0;
      long nonStrongCutoff = 0;

      if (mSpectrumMethod == 0)
      {
        float[] data;
        if (PreferencesActivity.mSpectrumType != 3 && PreferencesActivity.mSpectrumType != 4 && PreferencesActivity.mSpectrumType != 5)
        {
          data = mSpectrumFlt;
        }
        else // Octave bands
        {
          data = mOctaveBands;
          startIdx = 0;
          // With start bin 0 the pre-incremented idx1 visits indices 1 to length-1, one step per
          // pair.
          endIdx = data.length*2-2;
        }
        if (data == null)
          return;

        int height = mMainView.getSpectrogramBounds().height();
        // For a 480-pixel spectrogram, a scaled value of 30 or below is weak and 450 or above is
        // strong.
        int weakThreshold = height / 16;
        int strongThreshold = height - height / 16;

        if (PreferencesActivity.mSpectrumType != 3 && PreferencesActivity.mSpectrumType != 4 && PreferencesActivity.mSpectrumType != 5)
        {
          // At least 1/20 of the bins must clear the weak threshold and 1/3 must stay under the
          // strong one. With fewer than 20 bins the first cutoff is 0 and always met.
          nonWeakCutoff = data.length / 20;
          nonStrongCutoff = data.length / 3;
        }
        else
        {
          // Octave spectra have few bands, so larger fractions are used, with at least 2 bands for
          // each.
          nonWeakCutoff = Math.max(data.length / 4, 2);
          nonStrongCutoff = Math.max(data.length / 2, 2);
        }

        float gain;
        // In decibel mode, mMaxDB maps to the full spectrogram height.
        if (PreferencesActivity.mSpectrumType != 2 && PreferencesActivity.mSpectrumType != 5)
          gain = 1.0f / PreferencesActivity.mInvGain;
        else // Decibels
          gain = (float)height / PreferencesActivity.mMaxDB;

        int idx1 = 0;
        if (PreferencesActivity.mSpectrogramStartBin > 0)
          idx1 = PreferencesActivity.mSpectrogramStartBin-1;

        for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
        {
          float gainedSpectralVal = data[++idx1] * gain;
          if (gainedSpectralVal > weakThreshold)
            ++numNonWeak;
          if (gainedSpectralVal < strongThreshold)
            ++numNonStrong;
          // Counting stops once both cutoffs are met, so the counts are only meaningful against
          // the cutoffs.
          if (numNonWeak >= nonWeakCutoff && numNonStrong >= nonStrongCutoff)
            break;
        }
      }
      else if (mSpectrumMethod == 2)
      {
        int[] spectrum = mSpectrumQuant;
        if (spectrum == null)
          return;

        nonWeakCutoff = spectrum.length / 20;
        nonStrongCutoff = spectrum.length / 3;

        int weakCutoff;
        // Quantized values lie in 0..255. The decibel type uses a higher weak cutoff, and 235 or
        // more counts as strong.
        if (PreferencesActivity.mSpectrumType != 2)
          weakCutoff = 15;
        else
          weakCutoff = 31;

        int idx1 = 0;
        if (PreferencesActivity.mSpectrogramStartBin > 0)
          idx1 = PreferencesActivity.mSpectrogramStartBin-1;

        for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
        {
          int val = spectrum[++idx1];
          if (val > weakCutoff)
            ++numNonWeak;
          if (val < 235)
            ++numNonStrong;
          if (numNonWeak >= nonWeakCutoff && numNonStrong >= nonStrongCutoff)
            break;
        }
      }

      // Shift the history and append the current spectrum's result
      for (int i = 0; i < mNonWeakSpectraHistory.length-1; ++i)
      {
        mNonWeakSpectraHistory[i] = mNonWeakSpectraHistory[i+1];
        mNonStrongSpectraHistory[i] = mNonStrongSpectraHistory[i+1];
      }
      // For spectrum method 1 neither branch runs, so counts and cutoffs stay 0 and both entries
      // are true.
      mNonWeakSpectraHistory[mNonWeakSpectraHistory.length-1] = numNonWeak >= nonWeakCutoff;
      mNonStrongSpectraHistory[mNonStrongSpectraHistory.length-1] = numNonStrong >= nonStrongCutoff;

      long currTime = System.currentTimeMillis();
      // The field starts at 0, so the first call passes. It moves only when a toast shows, so the
      // check reruns every call until one fires. Both toasts can show in one pass.
      if (currTime - mTimeOfLastSpectraBrightnessToast > 30000)
      {
        int nonWeakCount = 0;
        int nonStrongCount = 0;
        // The newest entry, at the end, is not counted here.
        for (int i = 0; i < mNonWeakSpectraHistory.length-1; ++i)
        {
          if (mNonWeakSpectraHistory[i])
            ++nonWeakCount;
          if (mNonStrongSpectraHistory[i])
            ++nonStrongCount;
        }
        if (nonWeakCount < mNonWeakSpectraHistory.length / 2)
        {
          mOwner.showToast("The spectra seem very weak. Tap right half of spectrogram or spectrum to increase gain.", true);
          mTimeOfLastSpectraBrightnessToast = currTime;
        }
        if (nonStrongCount < mNonStrongSpectraHistory.length / 2)
        {
          mOwner.showToast("The spectra seem very strong. Tap left half of spectrogram or spectrum to decrease gain.", true);
          mTimeOfLastSpectraBrightnessToast = currTime;
        }
      }
    }
  }

  /**
   * procBuf holds real/imaginary pairs from startIdx to endIdx, with the DC and Nyquist real
   * values at indexBaseOffset and indexBaseOffset+1. Output indices are absolute bin numbers:
   * index 0 is DC and the last is Nyquist, each written only when the bin range includes it.
   */
  private void generateSpectrum(int transformFrames, int numBins, int indexBaseOffset, int startIdx, int endIdx, float[] procBuf)
  {
    try
    {
      float[] spectrumf = mSpectrumFlt;
      int[]   specQuant = mSpectrumQuant;

      int idx1 = 0;

      // idx1 is pre-incremented before each write. Start bin 5 gives idx1 4, so the first write
      // lands at index 5. Start bin 0 leaves index 0 for DC.
      if (PreferencesActivity.mSpectrogramStartBin > 0)
        idx1 = PreferencesActivity.mSpectrogramStartBin-1; // Yes, subtract!
          
      if (mSpectrumMethod == 0)
      {
        if (     PreferencesActivity.mSpectrumType == 0 || PreferencesActivity.mSpectrumType == 3) // Absolute value
        {
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            spectrumf[++idx1] = (float)Math.sqrt(procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
              
          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            spectrumf[0] = Math.abs(procBuf[indexBaseOffset]);
          }
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            spectrumf[spectrumf.length-1] = Math.abs(procBuf[indexBaseOffset+1]);
          }            
        }
        else if (PreferencesActivity.mSpectrumType == 1 || PreferencesActivity.mSpectrumType == 4 || PreferencesActivity.mSpectrumType == 5) // Power spectrum
        {
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            spectrumf[++idx1] = (procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);

          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            spectrumf[0] = procBuf[indexBaseOffset]*procBuf[indexBaseOffset];
          }
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            spectrumf[spectrumf.length-1] = procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1];
          }            
        }
        else if (PreferencesActivity.mSpectrumType == 2) // Power spectrum in dB
        {
          // Power is scaled by (4/N)^2; for N=1024 that is 1/65536. Zero power yields negative
          // infinity. DC and Nyquist are not written for this type.
          float transformFramesRecip = 1.0f / (transformFrames);
          float transformFramesRecip4 = transformFramesRecip*4.0f;
          float transformFramesRecip4Sqr = transformFramesRecip4*transformFramesRecip4;
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
          {
            float pwrSpec = (procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1])*transformFramesRecip4Sqr;
            spectrumf[++idx1] = 10.0f*(float)Math.log10(pwrSpec);
          }
        }
      }
      else
      {
        if (mSpectrumMethod == 1) // Quantized spectra, lookup table search 1
        {
          float[] spectraLookupTable = Spectrogram.getSpectraLookupTable();
          int val = 0;
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
          {
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
            // A negative result is decoded as -(insertion point)-1, and an exact hit maps one past
            // its index. The value is clamped to 255 to fit the quantized range.
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[++idx1] = val;
          }
          if (PreferencesActivity.mSpectrogramStartBin == 0)
          {
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[indexBaseOffset]*procBuf[indexBaseOffset]);
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[0] = val;
          }
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
          {
            val = Spectrogram.spectraLookupTableBinarySearch1(spectraLookupTable, procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1]);
            if (val < 0)
              val = -val - 1;
            else
              val = val + 1;
            if (val > 255)
              val = 255;
            specQuant[specQuant.length-1] = val;
          }
        }
        else // Quantized spectra, lookup table search 2
        {
          float[] spectraLookupTable = Spectrogram.getSpectraLookupTable();
          for (int idx0 = startIdx; idx0 < endIdx; idx0+=2)
            specQuant[++idx1] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[idx0]*procBuf[idx0]+procBuf[idx0+1]*procBuf[idx0+1]);
          if (PreferencesActivity.mSpectrogramStartBin == 0)
            specQuant[0] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[indexBaseOffset]*procBuf[indexBaseOffset]);
          if (PreferencesActivity.mSpectrogramEndBin == numBins) // Included the Nyquist bin
            specQuant[specQuant.length-1] = Spectrogram.spectraLookupTableBinarySearch2(spectraLookupTable, procBuf[indexBaseOffset+1]*procBuf[indexBaseOffset+1]);            
        }
      }
    }
    catch(Exception ex)
    {
      // Errors while building a spectrum are ignored
    }

    // The octave step runs even after the exception above, on whatever mSpectrumFlt holds. It
    // reads only mSpectrumFlt, so it depends on spectrum method 0 having filled it.
    if (PreferencesActivity.mSpectrumType == 3 || PreferencesActivity.mSpectrumType == 4 || PreferencesActivity.mSpectrumType == 5) // Octave bands
      generateOctaves(transformFrames, numBins);
  }
       


  /**
   * Computes the lower-edge bins of octave or fractional-octave bands around the base frequency,
   * plus mBaseFrequencyNumBins and the whole-octave primaries. For example, 44100 Hz and 1024
   * frames give 513 bins about 42.98 Hz wide. With 3 divisions, each lower edge sits 2^(1/6),
   * about 1.122 times, below its center.
   */
  public void generateOctaveSpecs()
  {
    mLogger.v(1, "generateOctaveSpecs", "begin: "+PreferencesActivity.mSampleRate+", "+PreferencesActivity.mTransformFrames);
    double samplingRate = PreferencesActivity.mSampleRate;
    int transformSize = PreferencesActivity.mTransformFrames;
    int numPowerSpectraBins = transformSize / 2 + 1; // Nyquist bin included
    double nyQuistFreqHz = samplingRate / 2.0;
    double binWidthHz = nyQuistFreqHz / numPowerSpectraBins;
    double[] binUpperEdgeHz = new double[numPowerSpectraBins];
    for (int i = 0; i < binUpperEdgeHz.length; ++i)
      binUpperEdgeHz[i] = i*binWidthHz;

    double octaveDivisions = PreferencesActivity.mNumOctaveDivisions;
    double octaveLowerEdgeScalarWidth = Math.pow(2.0, 1.0/(2.0*octaveDivisions));
    double baseFrequencyHz = PreferencesActivity.mBaseOctaveFrequency;

    // If the band centered on the base frequency covers at most one bin, the base is doubled and
    // the search repeats.
    while (true)
    {
      // Find the last bin whose upper edge lies below the base frequency
      int currentBandLowerEdgeBin = -1;
      while (currentBandLowerEdgeBin < binUpperEdgeHz.length-1)
      {
        ++currentBandLowerEdgeBin;
        if (!(binUpperEdgeHz[currentBandLowerEdgeBin] < baseFrequencyHz))
        {
          break;
        }
      }
      // This leaves the bin just before the first edge at or above the base. If no edge reaches
      // the base, it ends at length-2.
      --currentBandLowerEdgeBin;

      // The band centered on the base frequency must span more than one bin
      int octOffset = 0;
      int topOctBandBin = currentBandLowerEdgeBin;
      double octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
      double octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
      double octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
      int prevTopOctBandBin = topOctBandBin;
      while (topOctBandBin >= 0 && binUpperEdgeHz[topOctBandBin] > octaveBandLowerEdgeHz)
        --topOctBandBin;

      if (prevTopOctBandBin - topOctBandBin > 1)
      {
        currentBandLowerEdgeBin = -1;
        while (currentBandLowerEdgeBin < binUpperEdgeHz.length-1)
        {
          ++currentBandLowerEdgeBin;
          if (!(binUpperEdgeHz[currentBandLowerEdgeBin] < baseFrequencyHz))
          {
            break;
          }
        }
        --currentBandLowerEdgeBin;

        List<Integer> bandEdgeBins = new ArrayList<Integer>();
        List<Float> bandCenterFreqs = new ArrayList<Float>();
        List<Integer> octaveBandPrimaries = new ArrayList<Integer>();

        // Bands at and below the base frequency
        octOffset = 0;
        topOctBandBin = currentBandLowerEdgeBin;
        while (true)
        {
          octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
          octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
          octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
          prevTopOctBandBin = topOctBandBin;
          while (topOctBandBin >= 0 && binUpperEdgeHz[topOctBandBin] > octaveBandLowerEdgeHz)
            --topOctBandBin;
          if (prevTopOctBandBin - topOctBandBin <= 1)
            break;
          mLogger.v(0, "generateOctaveSpecs", "A: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", "+topOctBandBin);

          // Stops before adding bin 0; bin 0 is appended afterwards as the lowest edge.
          if (topOctBandBin <= 0)
            break;

          // Every octaveDivisions-th band from the base is a whole octave away and is marked
          // primary. octaveDivisions is a double, so the exponent division above is not integer
          // division.
          if (-octOffset % (int)octaveDivisions == 0)
            octaveBandPrimaries.add(topOctBandBin);
          bandEdgeBins.add(topOctBandBin);
          bandCenterFreqs.add((float)octaveBandCenterHz);
          --octOffset;
        }

        // Bands above the base frequency
        octOffset = 1;
        topOctBandBin = currentBandLowerEdgeBin;
        while (true)
        {
          octaveLowerEdgeScalar = Math.pow(2.0, octOffset / octaveDivisions);
          octaveBandCenterHz = baseFrequencyHz*octaveLowerEdgeScalar;
          octaveBandLowerEdgeHz = octaveBandCenterHz / octaveLowerEdgeScalarWidth;
          // The upward walk ends once a band's lower edge passes Nyquist.
          if (octaveBandLowerEdgeHz > nyQuistFreqHz)
          {
            mLogger.v(0, "generateOctaveSpecs", "C: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", Nyquist frequency exceeded");
            break;
          }
          boolean found = false;
          while (topOctBandBin < numPowerSpectraBins && binUpperEdgeHz[topOctBandBin] <= octaveBandLowerEdgeHz)
          {
            ++topOctBandBin;
            found = true;
          }
          // Steps back to the last bin whose edge is at or below the band's lower edge, unless the
          // walk never moved.
          if (found)
            --topOctBandBin;
          mLogger.v(0, "generateOctaveSpecs", "B: "+Math.round(octaveBandCenterHz)+": "+Math.round(octaveBandLowerEdgeHz)+", "+topOctBandBin);

          if (topOctBandBin > numPowerSpectraBins)
            break;

          if (octOffset % (int)octaveDivisions == 0)
            octaveBandPrimaries.add(topOctBandBin);
          bandEdgeBins.add(topOctBandBin);
          bandCenterFreqs.add((float)octaveBandCenterHz);
          ++octOffset;
        }

        MyAssert.assrt(!bandEdgeBins.contains(0));
        if (!bandEdgeBins.contains(0))
        {
          bandEdgeBins.add(0);
          bandCenterFreqs.add(0.0f);
        }

        // Edges and centers are sorted separately. Pairs stay aligned because both rise with
        // octOffset.
        Collections.sort(bandEdgeBins);
        Collections.sort(bandCenterFreqs);
        List<Integer> octaveBandSpectralBinEdges = new ArrayList<Integer>();
        mOctaveBandPrimaries = new ArrayList<float[]>();
        int prevBandEdgeBin = 999999;

        // Work backwards
        for (int i = bandEdgeBins.size()-1; i >= 0; --i)
        {
          // Walking from the top, everything below the first repeated edge is dropped, so the
          // stored edges strictly increase. The 999999 start never equals a real bin.
          int bandEdgeBin = bandEdgeBins.get(i);
          float bandCenterFreq = bandCenterFreqs.get(i);
          if (bandEdgeBin == prevBandEdgeBin) // Stop at the first duplicate band edge
            break;

          // The float is widened to double, so this matches only when the base frequency is exact
          // as a float, such as whole Hz. With no match, mBaseFrequencyNumBins keeps its previous
          // value.
          if (bandCenterFreq == baseFrequencyHz)
          {
            mBaseFrequencyNumBins = -bandEdgeBin + prevBandEdgeBin;
          }

          prevBandEdgeBin = bandEdgeBin;
          octaveBandSpectralBinEdges.add(0, bandEdgeBin);

          if (octaveBandPrimaries.contains(bandEdgeBin))
            mOctaveBandPrimaries.add(0, new float[]{i,bandCenterFreq});

          mLogger.v(0, "generateOctaveSpecs", "D: band lower edge bin, center freq: "+bandEdgeBin+", "+bandCenterFreq);
        }

        mOctaveBandSpectralBinEdges = new int[octaveBandSpectralBinEdges.size()];
        for (int i = 0; i < octaveBandSpectralBinEdges.size(); ++i)
          mOctaveBandSpectralBinEdges[i] = octaveBandSpectralBinEdges.get(i);

        Logger.indent(-1);
        return;
      }

      mLogger.v(0, "generateOctaveSpecs", "Failed to find good center band for base frequency "+baseFrequencyHz+".  Doubling and trying again...");
      baseFrequencyHz = baseFrequencyHz * 2.0;
    }
  }


  /**
   * Sums mSpectrumFlt over each band, from its edge up to the next edge; the last band runs to the
   * end. mOctaveBandSpectralBinEdges needs at least as many entries as mOctaveBands.
   */
  private void generateOctaves(int transformFrames, int numBins)
  {
    float[] spectrumf = mSpectrumFlt;
    float[] octaveBands = mOctaveBands;

    Arrays.fill(octaveBands, 0f);
    int[] octaveBandSpectralBinEdges = mOctaveBandSpectralBinEdges;
    int spectralBin = octaveBandSpectralBinEdges[0];
    int numBands = octaveBands.length;
    int numSpectralBins = spectrumf.length;

    if (PreferencesActivity.mSpectrumType == 3 || PreferencesActivity.mSpectrumType == 4) // Octaves
    {
      for (int j = 0; j < numBands; ++j)
      {
        int octaveBandMaxSpectralBin;
        if (j < numBands-1) 
          octaveBandMaxSpectralBin = octaveBandSpectralBinEdges[j+1];
        else
          octaveBandMaxSpectralBin = 999999;
        
        float sum = 0;
        while(spectralBin < numSpectralBins && spectralBin < octaveBandMaxSpectralBin)
        {
          sum += spectrumf[spectralBin];
          ++spectralBin;
        }

        // Every band is divided by the base band's width rather than its own. A band twice as wide
        // therefore reads twice as high for the same per-bin power.
        sum = sum / mBaseFrequencyNumBins;

        octaveBands[j] = sum;
      }
    }
    else // OctavesDb
    {
      MyAssert.assrt(PreferencesActivity.mSpectrumType == 5);
      float specBinsPerSidePanelUnit = numBins / numBands;
      float xform = 1.0f / transformFrames;
      float xformSqr = xform*xform;

      Spectrogram.getSpectraLookupTable();
      
      for (int j = 0; j < numBands; ++j)
      {
        int octaveBandMaxSpectralBin;
        if (j < numBands-1) 
          octaveBandMaxSpectralBin = octaveBandSpectralBinEdges[j+1];
        else
          octaveBandMaxSpectralBin = 999999;
        
        float sum = 0;
        while(spectralBin < numSpectralBins && spectralBin < octaveBandMaxSpectralBin)
        {
          sum += spectrumf[spectralBin];
          ++spectralBin;
        }

        // Takes 10*log10 of sum/N^2. A zero sum gives negative infinity, which the clamp turns
        // into 0 like any negative value.
        sum = 10.0f*(float)Math.log10(sum*xformSqr);
        if (sum < 0f)
        {
          sum = 0f;
        }

        octaveBands[j] = sum;
      }
    }

    return;
  }
}
