package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The FFT test screen. Starts FFTTestActivity (whose onCreate logs the verification of
 * every FFT), picks the largest size and runs test 12, the FFT_B_flt path with doFaster that
 * Recording uses. The tests run on the UI thread, so the result is there once the click returns.
 */
@RunWith(RobolectricTestRunner.class)
public class FFTTestActivityTest {
    @Test
    public void timedTestShowsMsAndKHz() {
        FFTTestActivity activity = Robolectric.buildActivity(FFTTestActivity.class).setup().get();
        Spinner size = (Spinner) activity.findViewById(R.id.transformSize);
        size.setSelection(FFTTestActivity.mTransformFramesChoices.length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4096", ((TextView) size.getSelectedView()).getText().toString());

        TextView result = (TextView) activity.findViewById(R.id.test12Result);
        assertEquals("N/A", result.getText().toString());
        activity.findViewById(R.id.test12).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String text = result.getText().toString();
        assertTrue("result was: " + text, text.matches("\\d+[.,]\\d ms\n\\d+[.,]\\d kHz"));
        assertEquals("the other results are untouched", "N/A",
                ((TextView) activity.findViewById(R.id.test11Result)).getText().toString());
    }
}
