/*
 * Builds a window-function table of length n, in double or float precision, and scales it so that
 * its mean is 1. The constructor stores the length and precision, fills one array using the
 * generator picked by the type code, whose order matches mTypeNames, and then calls
 * normalizeWindowGain. That method sets the coherent gain to n divided by the sum and multiplies
 * each value by it. For the rectangular type and for unknown codes both arrays stay null and the
 * gain stays 1, and only the array for the chosen precision is ever built.
 */
package com.valdario.android.wildspectramobilelite;

public class WindowFtn
{
	private final double PI2 = 6.283185307179586;
	private boolean mDoublePrecision = false;
	
	private int mWindowLen = 0;
	private double[] mRealWindow = null;
	private float[] mRealWindowf = null;
	private double mCoherentGain = 0.0;
	private float mCoherentGainf = 0.0f;
	
	/**
	 * The position of each name is the type code the constructor expects, for example 5 for
	 * Blackman.
	 */
	public final static String[] mTypeNames = {"Rectangular", "Hann", "Hamming", "Cosine", "Gaussian", "Blackman"};
	
	protected void makeRectangularWindow()
	{
		// A null array stands for no weighting, and normalizeWindowGain then keeps the gain at 1.
		mRealWindow = null;
		mRealWindowf = null;
	}

	protected void makeHannWindow()
	{
	    if (mDoublePrecision)
	    {
	        mRealWindow = new double[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindow[i] = (1d - Math.cos(i*PI2/(mWindowLen-1))) * 0.5;
	    }
	    else
	    {
	        mRealWindowf = new float[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindowf[i] = (float)((1f - Math.cos(i*PI2/(mWindowLen-1))) * 0.5);
	    }
	}

	protected void makeHammingWindow()
	{
	    if (mDoublePrecision)
	    {
	        mRealWindow = new double[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindow[i] = 0.54d - Math.cos(i*PI2/(mWindowLen-1))*0.46d;
	    }
	    else
	    {
	        mRealWindowf = new float[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindowf[i] = (float)(0.54d - Math.cos(i*PI2/(mWindowLen-1))*0.46d);
	    }
	}
	
	protected void makeTukeyWindow() {}
	
	protected void makeCosineWindow()
	{
	    if (mDoublePrecision)
	    {
	        mRealWindow = new double[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindow[i] = Math.sin(i*Math.PI/(mWindowLen-1));
	    }
	    else
	    {
	        mRealWindowf = new float[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindowf[i] = (float)Math.sin(i*Math.PI/(mWindowLen-1));
	    }
	}
	
	protected void makeLanczosWindow() {}
	protected void makeBartlettZeroValuedEndPointsWindow() {}
	protected void makeBartlettNonzeroValuedEndPointsWindow() {}
	
	protected void makeGaussianWindow()
	{
		// Expressed as a fraction of the half-length. At each end the exponent is
		// -0.5*(1/0.4)^2=-3.125, giving about 0.044.
		final double stdDev = 0.4;
	    if (mDoublePrecision)
	    {
	        mRealWindow = new double[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindow[i] = Math.pow(Math.E, -0.5 * Math.pow((i-(mWindowLen-1)/2f)/(stdDev*(mWindowLen-1)/2d), 2d));
	    }
	    else
	    {
	        mRealWindowf = new float[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindowf[i] = (float)Math.pow(Math.E, -0.5 * Math.pow((i-(mWindowLen-1)/2f)/(stdDev*(mWindowLen-1)/2d), 2d));
	    }
	}
	
	protected void makeBarlettHannWindow() {}
	
	protected void makeBlackmanWindow()
	{
		// alpha 0.16 gives coefficients 0.42, 0.5 and 0.08, so the ends are 0.42-0.5+0.08=0.
		final double alpha = 0.16;
		  
		final double alphaPrime1 = (1 - alpha) / 2;
		final double alphaPrime2 = alpha / 2;
	    if (mDoublePrecision)
	    {
	        mRealWindow = new double[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindow[i] = alphaPrime1 - .5 * Math.cos(PI2*i/(mWindowLen-1)) + Math.cos(2*PI2*i/(mWindowLen-1)) * alphaPrime2;
	    }
	    else
	    {
	        mRealWindowf = new float[mWindowLen];
	        for (int i = 0;  i < mWindowLen;  i++)
	            mRealWindowf[i] = (float)(alphaPrime1 - .5 * Math.cos(PI2*i/(mWindowLen-1)) + Math.cos(2*PI2*i/(mWindowLen-1)) * alphaPrime2);
	    }
	}
	
	protected void makeKaiserWindow() {}
	
	protected void determineCoherentGain()
	{
	    // Sums only when the array for the current precision exists, so the null arrays of the
	    // rectangular type are never read.
	    if (!(mDoublePrecision && mRealWindow == null) && !(!mDoublePrecision && mRealWindowf == null))
	    {
		    mCoherentGainf = 0f;
		    mCoherentGain = 0d;
	        if (mDoublePrecision)
	        {
		        for (int i = 0;  i < mWindowLen;  i++)
		            mCoherentGain += mRealWindow[i];
		        // The reciprocal of the mean, for example 5/2=2.5 for the five-point Hann window.
		        mCoherentGain = mWindowLen / mCoherentGain;
	        }
	        else
	        {
		        for (int i = 0;  i < mWindowLen;  i++)
		            mCoherentGainf += mRealWindowf[i];
		        mCoherentGainf = mWindowLen / mCoherentGainf;
	        }
	    }
	}
	
	
	protected void normalizeWindowGain()
	{
	    // Set to 1 first, so that when there is no array the gain stays 1 instead of keeping an
	    // older value.
	    mCoherentGainf = 1f;
	    mCoherentGain = 1d;
	    if (!(mDoublePrecision && mRealWindow == null) && !(!mDoublePrecision && mRealWindowf == null))
	    {
	        determineCoherentGain();

	        if (mDoublePrecision)
	        {
	    		for (int i = 0;  i < mWindowLen;  i++)
	                mRealWindow[i] *= mCoherentGain;
	        }
	        else
	        {
		    	for (int i = 0;  i < mWindowLen;  i++)
	                mRealWindowf[i] *= mCoherentGainf;
	        }
	    }
	}
	
	public double[] getWindowFtn()
	{
	    return mRealWindow;
	}
	
	public float[] getWindowFtnf()
	{
	    return mRealWindowf;
	}
	
	public double getCoherentGain()
	{
	    return mCoherentGain;
	}
	
	public float getCoherentGainf()
	{
	    return mCoherentGainf;
	}
	
	public WindowFtn(int type,
			 		 int n,
					 boolean doublePrecision)
	{
	    mWindowLen = n;
	    mDoublePrecision = doublePrecision;
	    // A code outside 0..5 matches no case and leaves both arrays null, which then acts like
	    // the rectangular type.
	    switch (type)
	    {
	    case 0:
	        makeRectangularWindow();
	        break;
	    case 1:
	        makeHannWindow();
	    	break;
	    case 2:
	        makeHammingWindow();
	    	break;
	    case 3:
	        makeCosineWindow();
	        break;
	    case 4:
	        makeGaussianWindow();
	    	break;
	    case 5:
	        makeBlackmanWindow();
	    	break;
	    }
	    normalizeWindowGain();
	}
}
