package com.valdario.android.wildspectramobilelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tutorial screen. Walks the real activity through the topics list, a topic, Forward
 * and Back to both ends, back to the topics and Exit, drawing every slide it passes so that a
 * failure in building, decoding or drawing a slide fails the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest {
    private TutorialActivity activity;
    private TutorialView view;

    @Test
    public void topicsBackForwardBackToTopicsAndExit() {
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        idle();
        view = (TutorialView) activity.findViewById(R.id.mainView);
        assertTrue("the TutorialView gets a size", view.getWidth() > 0 && view.getHeight() > 0);

        // The first draw builds the slides and lands on the topics list.
        draw();
        assertTopicsWidgets();

        // "Lite vs. Pro" (topic 2) starts at slide 4: the topics list, then one disclaimer slide
        // and two more "About this tutorial" slides come before it.
        chooseTopic(2);
        assertStepWidgets();
        assertTrue(button(R.id.Back).isEnabled());
        assertEquals("Back steps from slide 4 to slide 1, where it stops", 3, stepUntilDisabled(R.id.Back));
        assertFalse(button(R.id.Back).isEnabled());
        assertTrue(button(R.id.Forward).isEnabled());

        // Forward from slide 1 passes (and draws) every slide to the last one.
        final int forwardSteps = stepUntilDisabled(R.id.Forward);
        assertTrue("the tutorial has a few dozen slides, not " + (forwardSteps + 1), forwardSteps > 30);
        assertFalse(button(R.id.Forward).isEnabled());
        assertTrue(button(R.id.Back).isEnabled());

        click(R.id.BackToTopics);
        assertTopicsWidgets();

        // "About this tutorial" (topic 1) starts at slide 1, so Back is off and Forward on.
        chooseTopic(1);
        assertStepWidgets();
        assertFalse(button(R.id.Back).isEnabled());
        assertTrue(button(R.id.Forward).isEnabled());
        click(R.id.BackToTopics);
        assertTopicsWidgets();

        click(R.id.Exit);
        assertTrue(activity.isFinishing());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private void click(int id) {
        final Button b = button(id);
        assertEquals(View.VISIBLE, b.getVisibility());
        assertTrue(b.isEnabled());
        assertTrue(b.performClick());
        idle();
        draw();
    }

    /** Clicks the button while it stays enabled and returns the number of clicks. */
    private int stepUntilDisabled(int id) {
        int steps = 0;
        while (button(id).isEnabled() && steps < 1000) {
            click(id);
            ++steps;
        }
        return steps;
    }

    private void chooseTopic(int position) {
        final Spinner sp = (Spinner) activity.findViewById(R.id.topics);
        assertEquals(View.VISIBLE, sp.getVisibility());
        sp.setSelection(position);
        idle();
        draw();
    }

    /** Draws the TutorialView into a bitmap of its size, as the window would, and checks that
     *  the slide put something on its white background. */
    private void draw() {
        final Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        assertEquals(Color.WHITE, bm.getPixel(view.getWidth() - 1, view.getHeight() - 1));
        final int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        int inked = 0;
        for (int c : px)
            if (c != Color.WHITE)
                ++inked;
        assertTrue("the slide draws text", inked > 100);
    }

    private void assertTopicsWidgets() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topics).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Exit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Forward).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.BackToTopics).getVisibility());
    }

    private void assertStepWidgets() {
        assertEquals(View.GONE, activity.findViewById(R.id.topics).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Exit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Forward).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BackToTopics).getVisibility());
    }
}
