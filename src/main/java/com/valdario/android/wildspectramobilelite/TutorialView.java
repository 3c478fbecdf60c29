package com.valdario.android.wildspectramobilelite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tutorial's drawing surface. It holds no slide state of its own: every draw hands the canvas
 * to the owning TutorialActivity, which builds the slides on the first draw (their wrapping and
 * text sizes depend on the canvas size) and paints the current one.
 */
public class TutorialView extends View
{
    private TutorialActivity mOwner = null;

    /**
     * The constructor used when the view is inflated from tutorial_activity.xml.
     */
    public TutorialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Must be called before the first draw, which TutorialActivity.onCreate does right after
     * setContentView.
     */
    public void setOwner(TutorialActivity owner){mOwner = owner;}

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Without an owner there are no slides to show, so the view stays blank.
        if (mOwner != null)
            mOwner.drawCurrentSlide(canvas);
    }
}
