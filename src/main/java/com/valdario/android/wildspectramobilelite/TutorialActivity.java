/*
 * Builds an illustrated help tutorial and lets the user page through it on a canvas. Slide text
 * and pictures are placed in absolute pixels worked out from the canvas size. So drawCurrentSlide
 * builds the whole list through createSlides on the first draw, or after the list was emptied, and
 * then paints the slide at mSlideNum. addParagraphToSlide, lineify, chompNextLine and numWords
 * wrap each paragraph into measured lines that become Slide.Text entries, while Slide.Pic decodes
 * bitmaps and fixes their destination rectangles. The buttons and the topics spinner change
 * mSlideNum, refresh the widgets and invalidate the view so it redraws; across configuration
 * changes the list and index travel in an AppState, and the index also goes through the
 * saved-instance Bundle.
 */
package com.valdario.android.wildspectramobilelite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Spinner entries in display order. Entry 0 is a header that maps to the topics-list slide and
     * is never acted on when picked. Entry k above 0 jumps to the slide index stored at
     * mTopicsFirstSlides[k], so this array and the order of the topic-start blocks in createSlides
     * must stay aligned one to one.
     */
    private static final String[] mTopicsChoices = new String[] {    "Topics list",
                                                                     "About this tutorial",
                                                                     "Lite vs. Pro",
                                                                     "File access",
                                                                     "Basic commands",
                                                                     "Recording buffer and memory",
                                                                     "Realtime performance",
                                                                     "Display methods",
                                                                     "Computing skipped spectra",
                                                                     "Processing recordings",
                                                                     "Beat-counting tips",
                                                                     "Misc additional notes"};
    /**
     * First slide index for each spinner entry, sized from mTopicsChoices. It is static, so it
     * outlives any one activity instance. createSlides rewrites every entry on each build by
     * counting n up from 0; for the list built there it holds 0, 1, 4, 5, 6, 11, 19, 25, 40, 42,
     * 48 and 50. Before the first build every entry is 0.
     */
    private static int[] mTopicsFirstSlides = new int[mTopicsChoices.length];

    /**
     * The canvas view this activity feeds. It is looked up in onCreate and again on every draw,
     * and calling invalidate() on it is how navigation asks for a repaint.
     */
    private TutorialView mView = null;
    /**
     * Every slide in reading order, with index 0 being the topics list. createSlides fills it, and
     * it can be handed to the next activity instance through AppState so the Pic bitmaps inside it
     * are not decoded again.
     */
    private List<Slide> mSlides = new ArrayList<Slide>();
    /**
     * Index into mSlides of the slide on screen. -1 means nothing has been laid out yet and makes
     * drawCurrentSlide build the list. 0 is the topics list, where the navigation buttons are
     * hidden. Content slides run from 1 to mSlides.size()-1.
     */
    private int mSlideNum = -1;
    private Button mExitButton = null;
    private Button mBackButton = null;
    private Button mForwardButton = null;
    private Button mTopicsButton = null;
    /**
     * Stays false until the first onItemSelected from the topics spinner has been seen, so the
     * selection the spinner reports right after creation does not move away from the current
     * slide.
     */
    private boolean mTopicsSpinnerInited = false;

    /**
     * Plain holder passed from onRetainNonConfigurationInstance to the next instance's onCreate.
     * The view size travels with the slides because slide geometry is only valid for the size it
     * was computed at.
     */
    public static class AppState
    {
        /**
         * View size when the state was retained; onCreate compares it with the size the new view
         * reports.
         */
        public int mViewWidth = 0;
        public int mViewHeight = 0;

        /**
         * The retained slide list itself, passed by reference together with its decoded bitmaps.
         */
        public List<Slide> mSlides = null;
        /**
         * Index to restore. It is kept even when the slide list is discarded, so a rebuilt list
         * opens at the same position if that position is still in range.
         */
        public int mSlideNum = -1;

        public AppState(final int viewWidth,
                        final int viewHeight,
                        final List<Slide> slides,
                        final int slideNum)
        {
            // The constructor only stores its four arguments; the list is not copied, so both
            // instances share the same Slide objects.
            mViewWidth = viewWidth;
            mViewHeight = viewHeight;
            mSlides = slides;
            mSlideNum = slideNum;
        }
    }

    /**
     * One page of the tutorial: positioned text lines and bitmaps, all in canvas pixels for the
     * size they were built at.
     */
    private static class Slide
    {
        /**
         * Chooses how a coordinate is taken at draw time. ABSOLUTE uses the stored value. CENTER
         * discards it and recomputes it from the canvas midpoint for that axis.
         */
        public enum Align
        {
            ABSOLUTE,
            CENTER
        }

        /**
         * One line of text to draw. mPos holds the x of the start and the y of the baseline, as
         * Canvas.drawText expects. mSize is a Paint text size in pixels and mColor a packed ARGB
         * color.
         */
        public static class Text
        {
            public String          mText    =  "";
            public float         mSize  =  0;
            public int              mColor  =  0;
            public Typeface mStyle  =  Typeface.DEFAULT;
            public float[]         mPos    =  {0,0};
            public Align mHAlign  =  Align.ABSOLUTE;
            public Align mVAlign  =  Align.ABSOLUTE;

            /**
             * Both alignments default to ABSOLUTE, and this is the form addParagraphToSlide uses
             * for every wrapped line. The pos array is stored as given, not copied.
             */
            public Text(final String text,
                        final float size,
                        final int color,
                        final Typeface style,
                        final float[] pos)
            {
                mText = text;
                mSize = size;
                mColor = color;
                mStyle = style;
                mPos = pos;
                mHAlign = Align.ABSOLUTE;
                mVAlign = Align.ABSOLUTE;
            }

            /**
             * Same as the five-argument form, but the caller picks the alignment for each axis.
             */
            public Text(final String text,
                        final float size,
                        final int color,
                        final Typeface style,
                        final float[] pos,
                        final Align hAlign,
                        final Align vAlign)
            {
                mText = text;
                mSize = size;
                mColor = color;
                mStyle = style;
                mPos = pos;
                mHAlign = hAlign;
                mVAlign = vAlign;
            }
        }

        /**
         * One bitmap on a slide and the rectangle it is scaled into. The four constructors differ
         * only in whether the size comes from a scale factor or an explicit pixel size, and
         * whether the alignment is given.
         */
        public static class Pic
        {
             /**
              * Decoded once at construction and drawn from its full bounds into the destination
              * rectangle on every draw.
              */
             Bitmap mBM = null;
             /**
              * Destination rectangle in canvas pixels: left and top come from pos, right and
              * bottom from the scaled or given size.
              */
             Rect mDst = null;
             public Align mHAlign = Align.ABSOLUTE;
             public Align mVAlign = Align.ABSOLUTE;

            /**
             * Scales the bitmap's own size by a factor. Example: a 40x30 bitmap at scale 2.0 with
             * pos {0, 23} gets the destination Rect(0, 23, 80, 83).
             */
            public Pic(final Context context,
                       final int picId,
                       final float scale,
                       final int[] pos)
            {
                // The resource is read as a raw byte stream, so the decoded bitmap has the pixel
                // size stored in the file.
                final InputStream is = context.getResources().openRawResource(picId);
                mBM = BitmapFactory.decodeStream(is);
                // Close failures are ignored; the bitmap has already been decoded, so nothing
                // after this reads the stream.
                try { is.close(); } catch (final Exception e) { }
                // Starts at the origin with the bitmap's own size; the next lines scale it and
                // then shift it.
                mDst = new Rect(0, 0, mBM.getWidth(), mBM.getHeight());
                // The compound assignment casts back to int, so fractional pixels are truncated: a
                // width of 25 at scale 1.5 becomes 37, not 38.
                mDst.right *= scale;
                mDst.bottom *= scale;
                // Moves the rectangle to pos without changing its size. An axis aligned CENTER
                // ignores this offset when the picture is drawn.
                mDst.offset(pos[0], pos[1]);
                mHAlign = Align.ABSOLUTE;
                mVAlign = Align.ABSOLUTE;
            }

            /**
             * Same scaling as the first constructor, plus caller-given alignment. createSlides
             * uses it with CENTER horizontally and ABSOLUTE vertically to center pictures across
             * the canvas at a chosen top.
             */
            public Pic(final Context context,
                       final int picId,
                       final float scale,
                       final int[] pos,
                       final Align hAlign,
                       final Align vAlign)
            {
                final InputStream is = context.getResources().openRawResource(picId);
                mBM = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (final Exception e) { }
                mDst = new Rect(0, 0, mBM.getWidth(), mBM.getHeight());
                mDst.right *= scale;
                mDst.bottom *= scale;
                mDst.offset(pos[0], pos[1]);
                mHAlign = hAlign;
                mVAlign = vAlign;
            }

            /**
             * Stretches the bitmap to an explicit pixel size instead of scaling it. Example: size
             * {160, 10} with pos {0, 23} gives Rect(0, 23, 160, 33), whatever the bitmap's own
             * dimensions are.
             */
            public Pic(final Context context,
                       final int picId,
                       final int[] size,
                       final int[] pos)
            {
                final InputStream is = context.getResources().openRawResource(picId);
                mBM = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (final Exception e) { }
                mDst = new Rect(0, 0, mBM.getWidth(), mBM.getHeight());
                // Left and top are still 0 at this point, so setting right and bottom to the size
                // makes the width and height exactly size[0] and size[1] before the offset.
                mDst.right = size[0];
                mDst.bottom = size[1];
                mDst.offset(pos[0], pos[1]);
                mHAlign = Align.ABSOLUTE;
                mVAlign = Align.ABSOLUTE;
            }

            /**
             * Explicit-size variant with caller-given alignment; it fills the destination the same
             * way as the constructor above.
             */
            public Pic(final Context context,
                       final int picId,
                       final int[] size,
                       final int[] pos,
                       final Align hAlign,
                       final Align vAlign)
            {
                final InputStream is = context.getResources().openRawResource(picId);
                mBM = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (final Exception e) { }
                mDst = new Rect(0, 0, mBM.getWidth(), mBM.getHeight());
                mDst.right = size[0];
                mDst.bottom = size[1];
                mDst.offset(pos[0], pos[1]);
                mHAlign = hAlign;
                mVAlign = vAlign;
            }
        }

        /**
         * Lowest content edge on the slide in pixels: the largest text baseline or picture bottom,
         * rounded. Descenders on the last text line reach a little past it, because text y is a
         * baseline.
         */
        public       int           mHeight =  0;
        public List<Slide.Text> mTexts  =  new ArrayList<Slide.Text>();
        public List<Slide.Pic>  mPics   =  new ArrayList<Slide.Pic>();

        /**
         * Stores both lists as given and derives mHeight from them at construction. Items added to
         * the lists later would not update mHeight, so the lists must be complete before the slide
         * is built.
         */
        public Slide(final List<Slide.Text> texts,
                     final List<Slide.Pic> pics)
        {
            mTexts = texts;
            mPics = pics;

            // Example: with a last text baseline at 228.0 and a picture bottom at 83, mHeight ends
            // at 228.
            for(final Slide.Text text: mTexts)
            {
                if(text.mPos[1] > mHeight)
                    mHeight = Math.round(text.mPos[1]);
            }

            // Picture bottoms are already whole pixels, so the rounding only matters for the text
            // baselines compared above.
            for(final Slide.Pic pic: mPics)
            {
                if(pic.mDst.bottom > mHeight)
                    mHeight = Math.round(pic.mDst.bottom);
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Wires up the widgets, then either picks up retained slides or leaves the list empty. No
        // slide is built here; building needs a canvas size, and in this class only
        // drawCurrentSlide receives a canvas.
        super.onCreate(savedInstanceState);

        //This window feature must be requested prior to calling setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every findViewById below depends on this layout already being set.
        this.setContentView(R.layout.tutorial_activity);

        mView = (TutorialView)this.findViewById(R.id.mainView);
        mView.setOwner(this);

        final Spinner sp = (Spinner)findViewById(R.id.topics);
        // The spinner shows mTopicsChoices directly, so a spinner position indexes both
        // mTopicsChoices and mTopicsFirstSlides.
        final ArrayAdapter<String> spa = new ArrayAdapter<String>(  this,
                                                              android.R.layout.simple_spinner_item,
                                                              mTopicsChoices);
        spa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(spa);
        // Selections arrive in onItemSelected, which maps them to a slide index.
        sp.setOnItemSelectedListener(this);

        mExitButton = (Button)this.findViewById(R.id.Exit);
        mExitButton.setOnClickListener(this);

        mBackButton = (Button)this.findViewById(R.id.Back);
        mBackButton.setOnClickListener(this);
        // Both arrow buttons start disabled. Their real state is set by enableDisableUIWidgets
        // below and set again by createSlides once the list exists.
        mBackButton.setEnabled(false);

        mForwardButton = (Button)this.findViewById(R.id.Forward);
        mForwardButton.setOnClickListener(this);
        mForwardButton.setEnabled(false);

        mTopicsButton = (Button)this.findViewById(R.id.BackToTopics);
        mTopicsButton.setOnClickListener(this);

        //Reuse the retained slides only if the view size is unchanged.
        final AppState as = (AppState)getLastNonConfigurationInstance();
        // Non-null only when this instance replaces one destroyed for a configuration change and
        // that instance returned an AppState.
        if(as != null)
        {
            // Text and pictures are positioned in absolute pixels for the size they were built at.
            // A list built for a different size is dropped, and the next draw rebuilds it.
            if(as.mViewWidth == mView.getWidth() && as.mViewHeight == mView.getHeight())
                mSlides = as.mSlides;
            else
                mSlides.clear();
            // The index is kept even when the list is dropped. createSlides later keeps it if it
            // falls inside the rebuilt list, and otherwise falls back to the topics list.
            mSlideNum = as.mSlideNum;
        }

        // On a fresh start mSlideNum is still -1, so this takes the non-topics branch: the arrow
        // buttons are shown but disabled, because the list is still empty. createSlides switches
        // to the topics layout on the first draw.
        enableDisableUIWidgets();
    }

    @Override
    protected void onResume()
    {
        // Only forwards to the superclass; no slide state is reloaded here.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Saves only the index, under the key that onRestoreInstanceState reads back. Slides are
        // retained through AppState or rebuilt, not stored in the Bundle.
        savedInstanceState.putInt(   "SlideNum",  mSlideNum  );

        //Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        // Android calls this after onCreate, so this Bundle value replaces any index taken from
        // AppState. A missing key reads as 0, the topics list.
        mSlideNum = savedInstanceState.getInt(   "SlideNum" );

        //Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Hands the current list, with its decoded bitmaps, to the next instance. It also passes
        // the view size the list was laid out for, which onCreate compares against.
        return new AppState(mView.getWidth(), mView.getHeight(), mSlides, mSlideNum);
    }

    /**
     * The arrow buttons step one slide and toggle each other's enabled state directly instead of
     * calling enableDisableUIWidgets. Moving between content slides never changes which widgets
     * are visible, so a full refresh is not needed.
     */
    public void onClick(final View v)
    {
        if(v == mBackButton)
        {
            if(mSlideNum > 1) //Slide 0 is the topics list
            {
                // Decrements first, then tests. Stepping back from slide 2 lands on slide 1, the
                // first content slide, and disables Back. Forward is re-enabled because there is
                // now at least one slide after the current one.
                if(--mSlideNum == 1)
                    mBackButton.setEnabled(false);
                mForwardButton.setEnabled(true);
                mView.invalidate();
            }
        }
        else if(v == mForwardButton)
        {
            // The upper bound is the last index; with the 52 slides createSlides builds, that is
            // 51.
            if(mSlideNum < mSlides.size()-1)
            {
                // Increments first, then tests. Example: from slide 50 the increment gives 51,
                // which equals mSlides.size()-1, so Forward is disabled and Back is enabled.
                if(++mSlideNum == mSlides.size()-1)
                    mForwardButton.setEnabled(false);
                mBackButton.setEnabled(true);
                mView.invalidate();
            }
        }
        else if(v == mTopicsButton)
        {
            // Going to the topics list changes which widgets are visible, so this path needs the
            // full refresh rather than toggling the arrows.
            mSlideNum = 0;
            enableDisableUIWidgets();
            mView.invalidate();
        }
        else if(v == mExitButton)
            finish();
    }
    /**
     * Maps a spinner choice to the first slide of that topic. Entry 0 and the first callback after
     * creation are ignored; for entry k above 0 the slide index comes from mTopicsFirstSlides[k].
     */
    public void onItemSelected(final AdapterView<?> parent, final View v, final int pos, final long id)
    {
        // Compares view identity, so only the topics spinner is handled.
        if(parent == findViewById(R.id.topics))
        {
            if(mTopicsSpinnerInited)
            {
                final Spinner sp = (Spinner)findViewById(R.id.topics);
                // Reads the position from the spinner rather than from the pos argument; both
                // identify the selected entry.
                final int newSlideNum = sp.getSelectedItemPosition();
                // Position 0 is rejected. It is the header entry, and enableDisableUIWidgets
                // selects it after every jump, which would otherwise send the user straight back
                // to the topics list.
                if(newSlideNum > 0 && newSlideNum < mTopicsFirstSlides.length)
                {
                    // Example: picking the fourth entry (position 3) sets mSlideNum to
                    // mTopicsFirstSlides[3], which is 5 for the list createSlides builds.
                    mSlideNum = mTopicsFirstSlides[newSlideNum];
                    enableDisableUIWidgets();
                    mView.invalidate();
                }
            }
            // Set after the check, so the very first callback only arms the flag and does not
            // change the slide.
            mTopicsSpinnerInited = true;
        }
    }
    /**
     * With nothing selected, the current slide stays as it is.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent)
    {
    }

    /**
     * Puts the widgets into one of two layouts. On the topics list only the spinner and Exit are
     * shown. On any other index only Back, Forward and the topics button are shown, with the
     * arrows enabled according to where mSlideNum sits in mSlides.
     */
    private void enableDisableUIWidgets()
    {
        final Spinner sp = (Spinner)findViewById(R.id.topics);
        if(mSlideNum == 0)
        {
            // Resetting the spinner to its header keeps it from showing a stale topic. Any
            // callback this triggers carries position 0 and is ignored by onItemSelected.
            sp.setSelection(0);

            findViewById(R.id.topics).setVisibility(View.VISIBLE);
            findViewById(R.id.Exit).setVisibility(View.VISIBLE);
            findViewById(R.id.Back).setVisibility(View.GONE);
            findViewById(R.id.Forward).setVisibility(View.GONE);
            findViewById(R.id.BackToTopics).setVisibility(View.GONE);

            // On the topics list the navigation buttons are both hidden and disabled, so none of
            // them reacts until the other branch turns them back on.
            findViewById(R.id.Back).setEnabled(false);
            findViewById(R.id.Forward).setEnabled(false);
            findViewById(R.id.BackToTopics).setEnabled(false);
        }
        else
        {
            // Also reset here, so after a jump from the spinner it shows the header again while
            // the topic is on screen.
            sp.setSelection(0);

            findViewById(R.id.topics).setVisibility(View.GONE);
            findViewById(R.id.Exit).setVisibility(View.GONE);
            findViewById(R.id.Back).setVisibility(View.VISIBLE);
            findViewById(R.id.Forward).setVisibility(View.VISIBLE);
            findViewById(R.id.BackToTopics).setVisibility(View.VISIBLE);

            // Back needs a content slide before this one, so slide 1 has it disabled. Forward
            // needs a slide after this one, so the last index disables it. With an empty list, -1
            // < -1 is false, so Forward stays disabled.
            findViewById(R.id.Back).setEnabled(mSlideNum > 1);
            findViewById(R.id.Forward).setEnabled(mSlideNum < mSlides.size()-1);
            findViewById(R.id.BackToTopics).setEnabled(true);
        }
    }

    /**
     * Returns the longest run of leading words, joined by single spaces, whose measured width
     * stays under lineLength. If even the first word alone is too wide, it still returns that
     * word. Words are appended while the line built so far is still narrower than the limit, so
     * the loop can overshoot by one word; prevLine holds the line as it was before that last word.
     */
    private String chompNextLine(final String[] words, final float lineLength, final Paint p)
    {
        String prevLine = "";
        String line = "";
        // The width is checked before each word is appended, so the last append can make the line
        // too wide. A null entry ends the line just like the end of the array.
        for(int i=0; i<words.length && words[i] != null && p.measureText(line) < lineLength; ++i)
        {
            prevLine = line;
            // Adds no leading space before the first word.
            line = line + (line.length()==0? "" : " ") + words[i];
        }
        // Keeps the full line if it fits (the words ran out first) or if dropping the last word
        // would leave nothing, which is the case of a single over-wide word. Example: words aa,
        // bb, cc with a limit between the widths of "aa bb" and "aa bb cc". The loop builds "aa bb
        // cc" with prevLine "aa bb", the width test fails, and "aa bb" is returned.
        if(p.measureText(line) < lineLength || prevLine.length() == 0)
            prevLine = line;
        return prevLine;
    }

    /**
     * Counts the space-separated words in a line from chompNextLine, so lineify knows how many
     * words to drop from the front. Blank or empty text counts as 0.
     */
    private int numWords(final String text)
    {
        final String trimmed = text.trim();
        if(trimmed.length() == 0)
            return 0;
        // Runs of whitespace become one space, so the count is spaces plus one. Example: "aa bb
        // cc" collapses to "aa bb cc", which has 2 spaces and so 3 words.
        final String collapsed = trimmed.replaceAll("\\s+", " ");
        int sum = 0;
        for(int i=0; i<collapsed.length(); ++i)
        {
            if(Character.isSpaceChar(collapsed.charAt(i)))
                ++sum;
        }
        return sum+1;
    }

    /**
     * Wraps text into lines no wider than screenWidth as measured with p; a single word wider than
     * that gets a line of its own. Each pass takes one line from the front of the remaining words
     * and copies the rest into a shorter array, until one line uses up everything left.
     */
    private List<String> lineify(final String text, final int screenWidth, final Paint p)
    {
        final List<String> lines = new ArrayList<String>();

        // Normalizing whitespace first makes the split on a single space give one entry per word.
        // That keeps the array in step with the word counts from numWords.
        final String collapsed = text.trim().replaceAll("\\s+", " ");
        String[] words = collapsed.split(" ");
        while(true)
        {
            // Every pass measures against the same width, so each line except possibly the last is
            // filled as far as the limit allows.
            final String line = chompNextLine(words, screenWidth, p);
            // Because words are joined with single spaces, the word count of the returned line
            // equals the number of array entries it used.
            final int lineNumWords = numWords(line);
            lines.add(line);
            // The loop ends when the line held every remaining word. Example with 5 words: the
            // first line takes 3, leaving an array of 2; the next line takes both, 2 equals the
            // length, and the loop ends with two lines.
            if(lineNumWords == words.length)
                break;
            // Drops the words just placed. chompNextLine returns at least one non-empty word, so
            // each pass shrinks the array.
            final String[] newWords = new String[words.length - lineNumWords];
            System.arraycopy(words, lineNumWords, newWords, 0, words.length - lineNumWords);
            words = newWords;
        }
        return lines;
    }

    /**
     * Wraps one paragraph and appends a Slide.Text for each line, returning the number of lines.
     * pos1 is a copy, so the caller's position does not move; the caller uses the returned count
     * to advance its own y. Lines are black, start at x = 10, and step down by textSize * vScale,
     * with the first baseline one step below pos1.
     */
    private int addParagraphToSlide(final String text, final float textSize, final Typeface style, float pos1, final float vScale, final int screenWidth, final List<Slide.Text> slideTexts)
    {
        // Line pitch. Example: normal text at size 16 with vScale 1.25 gives 20 pixels between
        // baselines.
        final float vTextInc = textSize * vScale;
        final Paint p = new Paint();
        p.setAntiAlias(true);
        // Size and typeface are set before wrapping so measureText gives the widths the line will
        // have when drawCurrentSlide draws it with the same size and typeface.
        p.setTextSize(textSize);
        p.setTypeface(style);
        // 20 pixels narrower than the canvas, leaving a 10-pixel margin on each side to match the
        // x of 10 used below.
        final List<String> lines = lineify(text, screenWidth - 20, p);
        int i = 0;
        for(final String s: lines)
        {
    		// pos1 is advanced before it is used, so with pos1 = 8 and a 20-pixel pitch the
    		// baselines are 28, 48, 68 and so on.
    		slideTexts.add(new Slide.Text(s, textSize, Color.BLACK, style, new float[] {10, pos1 += vTextInc}));
    		++i;
        }
        // Example of the caller's step: a two-line paragraph at pos 8 returns 2, and adding
        // (2+1)*20 moves pos to 68, one blank line below the last baseline at 48. List items add
        // (count+0), so they stack with no blank line between them.
        return i;
    }

    /**
     * Builds the whole tutorial for the given canvas size. Slides are appended to mSlides in
     * reading order, and the index where each topic starts is recorded in mTopicsFirstSlides. Each
     * block follows the same pattern: a running y position, paragraphs added through
     * addParagraphToSlide with the returned line count advancing y, pictures placed at fixed
     * offsets, then a Slide built from the two lists. At the end it brings mSlideNum and the
     * widgets into line with the new list.
     */
    private void createSlides(final Canvas cv)
    {
        // Base text sizes in pixels, used as they are on canvases whose shorter side is 400 or
        // less.
        float textSizeSmall = 12;
        float textSizeNormal = 16;
        float textSizeLarge = 24;
        // Line pitch as a multiple of the text size.
        final float vScale = 1.25f;

        // Example: a 720x1280 canvas gives 720/400 = 1.8, so the sizes become 21.6, 28.8 and 43.2.
        // A 320x480 canvas gives 0.8.
        final float textScalar = Math.min(cv.getWidth(), cv.getHeight()) / 400.0f;
        // Only enlarges: on canvases under 400 on the short side the base sizes are kept rather
        // than shrunk.
        if(textScalar > 1.0f)
        {
            textSizeSmall *= textScalar;
            textSizeNormal *= textScalar;
            textSizeLarge *= textScalar;
        }
        // Picture widths and the wrap width come from these raw dimensions, not from textScalar.
        final int canvasWidth = cv.getWidth();
        final int canvasHeight = cv.getHeight();

        // Next free entry in mTopicsFirstSlides. Each topic-start block stores the current slide
        // count there before adding its first slide.
        int n = 0;

        { // TOPICS LIST
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Slide 0, the topics list. Its prompt starts a quarter of the way down in large bold
            // text; canvasHeight/4 is integer division done before widening to float, so a height
            // of 801 gives 200.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = canvasHeight/4;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Please choose from the list of topics at the bottom of the screen:", textSizeLarge, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeLarge*vScale;

            // Finalize slide
            mSlides.add(new Slide(slideTexts, slidePics));
        }


        { // DISCLAIMER
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 1 (slide 1). Content slides start their y at half the normal text size,
            // so with size 16 the first baseline is 8 + 20 = 28.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide("It is highly recommended that this tutorial be viewed in portrait mode (not landscape) when viewed on devices with 320x480 screens (or smaller).", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // WHAT IS THIS TUTORIAL FOR?
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Not a topic start, so it has no entry in mTopicsFirstSlides; the arrows reach it
            // from slide 1.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Welcome to WildSpectra Mobile, a real-time audio spectral analyzer.  This " +
                                            "tutorial describes how to use this program, but does not explain what a "+
                                            "spectrum, an octave-band, or a spectrogram is.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Starts at the y left after the previous paragraph and its blank line.
            pos += (addParagraphToSlide(    "Please research audio spectral and octave-band analysis on your own if you want to " +
                                            "understand these topics.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // ADVICE
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Slide 3, the last one before the next topic start.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "This tutorial starts with really basic stuff.  Skip through it " +
                                            "quickly if necessary, but I urge even knowledgable users to complete " +
                                            "the tutorial so as to learn about the program's advanced -- and perhaps "+
                                            "nonobvious -- commands and features.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "You can track your position in the tutorial and estimate the remaining portion "+
                                            "of the tutorial from the slide number and slide total shown in the upper-right corner.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // LITE VS. PRO
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 2 (slide 4). A header paragraph with a blank line, then bold list items.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "We'll start with the unpleasantries.  The following is a list of differences between the lite and pro versions:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            // List items add (count+0), so the next item's first baseline is one pitch below this
            // item's last line.
            pos += (addParagraphToSlide(    "- Lite doesn't open files, Pro opens WAVs.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Lite doesn't save files, Pro saves WAVs.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Lite doesn't save images, Pro saves PNGs.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            // The static flag on PreferencesActivity is read at build time, so the wording chosen
            // stays in the slide until the list is rebuilt.
            if(PreferencesActivity.mFoundV1freebieFile)
                pos += (addParagraphToSlide(    "- Lite offers limited sample rate options.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            else
            pos += (addParagraphToSlide(    "- Lite offers limited sampling & transform options.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            // An item that wraps still moves y by all of its lines, so the next item starts below
            // them.
            pos += (addParagraphToSlide(    "- Lite offers limited octave-band options.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Lite is limited to max(10s, 1-screen-width) recordings, Pro is limited by system memory (~90s at 22kHz on a G1, maybe longer on newer phones).", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // FILE ACCESS
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 3 (slide 5): three text-only paragraphs, each followed by a blank line.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "WildSpectra Mobile does not include a fully integrated file system browser. " +
                                            "Instead, file access only occurs in the /sdcard/WildSpectraMobile_files/ " +
                                            "directory (possibly /mnt/sdcard/ on some phones).  To read an audio file from " +
                                            "the menu command, you must place it in that directory and that where you must " +
                                            "look to find saved files.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Same pitch and blank-line step as the paragraph above.
            pos += (addParagraphToSlide(    "However, you may send files or email attachments to WildSpectra Mobile from other apps " +
                                            "without placing those files in the WildSpectraMobile_files directory.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Audio files are saved as uncompressed WAVs, and only WAV files can be read. " +
                                            "Image files are saved as PNG.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // RECORD BUTTON
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 4 (slide 6). Picture slides put the image 15 pixels below the start y,
            // centered horizontally at twice its pixel size. A fixed 40 more pixels are then
            // reserved before the text; this reserve is a constant, not taken from the bitmap's
            // height.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert rec-button pic
            slidePics.add(new Slide.Pic(this, R.drawable.record_on, 2.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            // Example with pos starting at 8: the picture top is at 23, the text y is then 63, and
            // the first text baseline falls at 83 for size 16.
            pos += 40;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The record button will record indefinitely, showing real-time audio " +
                                            "data forever.  To stop recording, press the record button again.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "The resulting recording will be the most recent block of " +
                                            "time, the duration of which is limited by your system's memory.  Thus, "+
                                            "the most recent audio will be preserved but earlier audio might be "+
                                            "permanently lost.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // RECORD STOP BUTTON
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Same picture-then-text layout as the previous slide with a different picture; the
            // arrows reach it.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert rec-stop-button pic
            slidePics.add(new Slide.Pic(this, R.drawable.record_stop_on, 2.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            // Same fixed 40-pixel reserve below the picture top.
            pos += 40;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The record-stop button will record only for the duration of the available " +
                                            "audio buffer and will then automatically stop recording so that the earliest "+
                                            "recorded data is not lost.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Alternatively, you can always press this button again to stop recording early " +
                                            "without filling the buffer.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // PLAY BUTTON
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Picture slide again; its two paragraphs each end with a blank line.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert play-button pic
            slidePics.add(new Slide.Pic(this, R.drawable.play_on, 2.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            pos += 40;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The playback button will begin playback from the current playback position.  Note that " +
                                            "if you have made a selection, playback will not proceed past the end of the selection.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "If the playback marker is already positioned after the end of the selection, it " +
                                            "will automatically be repositioned at the beginning of the selection (like the " +
                                            "rewind button) before playback begins.  However, if the playback marker is " +
                                            "positioned before the selection, it will not be repositioned first.  You may use "+
                                            "the rewind button first if you like.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // LOOPED PLAY BUTTON
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Same layout; the long second paragraph wraps to as many lines as the canvas width
            // needs, and y follows the returned count.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert looped-play-button pic
            slidePics.add(new Slide.Pic(this, R.drawable.looped_play_on, 2.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            pos += 40;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The looped playback button will begin playback from the current playback position.  If you have " +
                                            "made a selection, playback will repeat the selection indefinitely.  " +
                                            "Otherwise, playback will repeat the entire recording indefinitely.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "If the playback marker is already positioned after the end of the selection, it " +
                                            "will automatically be repositioned at the beginning of the selection (like the " +
                                            "rewind button) before playback begins.  However, if the playback marker is " +
                                            "positioned before the selection, it will not be repositioned first.  You may use "+
                                            "the rewind button first if you like.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // REWIND BUTTON
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Last of the button slides that share the 15-pixel picture offset and the 40-pixel
            // reserve.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert rewind-button pic
            slidePics.add(new Slide.Pic(this, R.drawable.rewind, 2.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            pos += 40;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The rewind button will either reposition the playback marker to the " +
                                            "beginning of the recording, or if you have made a selection, will "+
                                            "reposition the playback marker to the beginning of the selection.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // MEMORY
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 5 (slide 11). The header leaves a blank line, the list items stack, and
            // the last item adds one extra line before the continuation note.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "When recording begins, a buffer is allocated in memory to hold the "   +
                                            "audio data.  The duration of this buffer will depend on:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- The max-recording-duration preference setting", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- The sampling rate", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Other apps' memory usages", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- General memory fragmentation." , textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            // The note is set in the small size, but y advances by the normal pitch.
            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // MEMORY
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Continuation slide. The small note at the top advances by the small pitch, 12 * 1.25
            // = 15 at base size. With pos 8 the note's baseline is 23 and y moves to 38, so the
            // next paragraph's first baseline is 58.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

            // Header followed by starred list items; the stars point to the two footnotes at the
            // bottom.
            pos += (addParagraphToSlide(    "If you need a longer recording buffer:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Increase the max-recording-duration preference setting *.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Reduce the sampling rate.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Kill other apps **.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Reboot your device.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Footnotes in small text, each advancing by the normal pitch.
            pos += (addParagraphToSlide(    "* [Please read the next few slides on this point.]", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "** [e.g. with TasKiller, available free on the Market.]", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // MAX-REC-DUR
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Text-only slide reached with the arrows; two paragraphs, each with a blank line
            // after it.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The max-recording-duration preference setting comes with trade-offs.  Naively, you "    +
                                            "want to set this to the highest possible value to permit the longest possible "              +
                                            "recordings.  However, setting this preference notably higher than your system can support "  +
                                            "will cause a delay between the time when you tap the recording button and the time "       +
                                            "when recording commences.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Therefore, it is ideal to set this preference to a value one step higher than "      +
                                            "the longest duration your system tends to offer, as indicated in the upper-right "   +
                                            "corner of the screen during recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // FILE READING MEMORY
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Bold heading as a one-line paragraph with a blank line, then body paragraphs.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "IMPORTANT:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "When reading an audio file from storage instead of recording from the mic, "               +
                                            "WildSpectra will attempt to store the entire file and its associated spectrogram "         +
                                            "in memory.  If there is not enough space, the entire file-reading process will fail.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "WildSpectra is not intended to be used as an editor for long files which must partially " +
                                            "reside on the SD card during editing.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Buffer fill & progress bar
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Three progress-bar pictures stretched to a third, two thirds and the full canvas
            // width. All are 10 pixels tall, left-aligned at x = 0 and stacked 15 pixels apart.
            // Example with pos starting at 8: the tops are at 23, 38 and 53.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert progress-bar pics
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_blue, new int[]{canvasWidth/3, 10}, new int[]{0, (int)(pos+=15)}));
            // 2*canvasWidth/3 multiplies before dividing, so for 500 pixels it gives 333 rather
            // than 2*166 = 332.
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_blue, new int[]{2*canvasWidth/3, 10}, new int[]{0, (int)(pos+=15)}));
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_red, new int[]{canvasWidth, 10}, new int[]{0, (int)(pos+=15)}));
            // Space after the last bar: in the example 53 + 25 = 78, so the first text baseline
            // falls at 98.
            pos += 25;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "During recording, watch the progress bar at the top of the screen.  It indicates "+
                                            "the fraction of the audio buffer which has been filled.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Buffer fill & progress bar
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Continuation slide. The small note comes first, then the same three bars, the first
            // one only 10 pixels below the note's advance instead of 15.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

            // Insert progress-bar pics
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_blue, new int[]{canvasWidth/3, 10}, new int[]{0, (int)(pos+=10)}));
            // The remaining two bars keep the 15-pixel spacing.
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_blue, new int[]{2*canvasWidth/3, 10}, new int[]{0, (int)(pos+=15)}));
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_red, new int[]{canvasWidth, 10}, new int[]{0, (int)(pos+=15)}));
            pos += 25;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "While the progress bar is blue and does not span the window, the "+
                                            "buffer is not full yet and no audio data has been lost.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Once the progress bar is red and fully spans the window, old audio data will then "         +
                                            "be continually purged from the buffer while the recording continues.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Buffer fill & progress bar
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Heading-then-paragraph slide; the heading is a bold one-line paragraph followed by a
            // blank line.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "NOTE:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "In order to slightly improve real-time performance, you can hide the "                 +
                                            "numerical data and progress bar described on the previous slides by tapping "  +
                                            "directly on the data during recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Tapping in their corresponding regions a second time will bring them back.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Suspending during recording trashes recording
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Three body paragraphs under a bold heading, each followed by a blank line.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "IMPORTANT:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Because the audio buffer may encompass much of the system's memory, it cannot be "                  +
                                            "reliably maintained if the OS puts WildSpectra Mobile to sleep, as happens if you put "       +
                                            "the phone to sleep or switch to another app.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Once WildSpectra goes to sleep, you cannot assume your recording will still be "    +
                                            "available when you return.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Therefore, if your recording is important, you must save it before putting "         +
                                            "your phone to sleep or switching to another app.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Skipped spectra
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 6 (slide 19).
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Handheld computers may not be powerful enough to compute real-time spectrograms " +
                                            "with certain audio settings.  When this occurs, WildSpectra Mobile skips some spectra, "    +
                                            "leaving a gap in the spectrogram.  The gaps are then filled in after recording "            +
                                            "stops.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Small-size continuation note advancing by the normal pitch.
            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Speed ratio
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Three pictures in a row at fixed x positions of 10, 120 and 230 with a shared top.
            // They are drawn at their own size with ABSOLUTE alignment, so their spacing does not
            // follow the canvas width or the text scale.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

            // Insert speed-factor pics
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_a, 1.0f, new int[]{10, (int)(pos+=10)}));
            // Uses (int)pos without +=, which keeps all three pictures on the same row.
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_b, 1.0f, new int[]{120, (int)pos}));
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_c, 1.0f, new int[]{230, (int)pos}));
            // 25 pixels reserved below the row top before the text; a constant, not the pictures'
            // height.
            pos += 25;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "During recording, the severity of this problem is indicated by a set of "       +
                                            "numbers in the upper-left corner.  The first, written with an 'x', "            +
                                            "indicates the slow factor by which the app is not keeping up, e.g., a "                   +
                                            "factor of 2x indicates that the app is running at half the necessary speed.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Skipped spectra ratio
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Repeats the row of pictures from the previous slide under a continuation note.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

            // Insert speed-factor pics
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_a, 1.0f, new int[]{10, (int)(pos+=10)}));
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_b, 1.0f, new int[]{120, (int)pos}));
            slidePics.add(new Slide.Pic(this, R.drawable.speed_factor_c, 1.0f, new int[]{230, (int)pos}));
            pos += 25;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The second set of numbers, shown with a '/', indicates the ratio of "+
                                            "computed spectra to total spectra (obviously correlated with the preceeding slow factor).", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Finally, note that the severity of this problem is also indicated by the text "         +
                                            "color of the displayed data, green indicating all's well, orange indicating some " +
                                            "speed problems, red indicating that many spectra are being skipped.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Hide performance metrics
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Two heading-and-paragraph pairs on one slide; each step includes a blank line.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "NOTE:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Gapped spectra and the associated data in the upper-left corner are "          +
                                            "not shown when the beat-counter is enabled.  Rather, every spectrum is "+
                                            "processed even if overall processing consequently falls behind.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "NOTE:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "In order to slightly improve real-time performance, you can hide the "                 +
                                            "numerical data described on the previous slides by tapping "  +
                                            "directly on the data during recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;


            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Get rid of skipped spectra
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Some list items here wrap over several lines; each call's returned count keeps the
            // next item below the wrapped lines.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "To alleviate skipped spectra during recording:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "- Hold the phone in portrait orientation", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            // Long enough to wrap on narrow canvases; the returned count moves y past all of its
            // lines.
            pos += (addParagraphToSlide(    "- Disable display items, e.g., 'occasional messages', numerical data, buffer progress bar, axis labels, level meter, waveform, spectrum", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Adjust sampling/transform prefs", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Use faster spectra (power is fastest, dB is slowest)", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Confine frequency range of interest", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Display skipped spectra as gaps instead of fills", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Get rid of skipped spectra con't
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Continuation slide: the list header is repeated under the small note, and the items
            // follow with no blank lines between them.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;
            pos += (addParagraphToSlide(    "To alleviate skipped spectra during recording:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Use a slower recording frame-rate", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Disable mean signal subtraction", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Kill other apps", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Disable system resources, e.g., wifi", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Reboot your device", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Display methods
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 7 (slide 25). Its slides run through slide 39, with no further topic
            // start until the computing section.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "While recording is in progress, some of the following items will be displayed:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Performance metrics (upper left)", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Recording buffer time (upper right) & progress bar", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Level meter", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Beat-counter", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Integrated spectra", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- Waveform", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- FFT/Octave spectrum", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "- FFT/Octave spectrogram", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "You can modify the behavior and appearance of some of these items by tapping "+
                                        "directly on them in certain regions of the screen during recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Hide performance metrics
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Text-only slide with two paragraphs.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The performance metrics (upper-left) and buffer usage (upper-right) and "      +
                                            "associated progress bar can all be hidden from view by tapping "         +
                                            "directly on the numerical displays.  Doing so may slightly improve "     +
                                            "performance and alleviate skipped spectra.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Tapping in their corresponding regions a second time will bring them back.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // BEAT COUNTER
            // Create Slide
            {
                // The nested blocks add their slides in order like the top-level ones; the extra
                // braces only scope the local lists and positions.
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert beat-counter pics
                slidePics.add(new Slide.Pic(this, R.drawable.beat_counter, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                // 200 pixels reserved below the picture top, a fixed amount that does not depend
                // on the bitmap's height or on textScalar.
                pos += 200;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The beat-counter is useful for 'regulating' mechanical watches (pocket watches).  "     +
                                                "This tool does not detect subtle beats, such as occur in music, only distinct clicks "  +
                                                "(tick tock).", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "You can set the target beat-rate in the preferences (or set auto-rate-detection at "       +
                                                ".5s or 1s accuracy).  The labels on the dial indicate the true beat-rate, the percent "   +
                                                "error, and the seconds-per-day error.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // NEEDLE EVOLUTION
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Continuation slide with the picture placed after the note, so its top is 15
                // pixels below the note's advance.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

                // Insert beat-counter pics
                slidePics.add(new Slide.Pic(this, R.drawable.beat_counter, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 200;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The needles and wedges indicate 60s (red), 20s (green), and 5s (blue) averages.  "     +
                                                "Each needle and wedge will be faint until its buffer fills up (60/20/5s).  Each "  +
                                                "needle's associated wedge indicates 1 standard deviation (a thinner wedge implies "  +
                                                "a more precise measurement). ", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Please see the section on 'beat-counting tips' for more information.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // beat counter tap controls
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Same note-then-picture order, with a 200-pixel reserve before the text.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

                // Insert beat-counter pics
                slidePics.add(new Slide.Pic(this, R.drawable.beat_counter_tap_regions, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 200;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The beat-counter is divided into two regions.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Tapping the left or right regions will respectively tighten or widen " +
                                                "the gap between the beat-detection-start and beat-detection-end thresholds.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "In the next section (integrated spectra) you will learn when to adjust this threshold gap.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // integrated spectra
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Integrated-spectra slides reserve 150 pixels below the picture top before the
                // text.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert integrated-spectra pics
                slidePics.add(new Slide.Pic(this, R.drawable.integrated_spectra, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                // Fixed reserve; the text starts 150 pixels below the picture top regardless of
                // the image's size.
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The integrated spectra shows the 'loudness' over time. " +
                                                "It primarily assists the beat-counter.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "The beat-detection-start and beat-detection-end thresholds are shown "  +
                                                "with two thin horizontal lines (upper and lower lines respectively). " +
                                                "Detected beats are marked with triangles.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // integrated spectra
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Continuation slide: note, picture 15 pixels below it, then the same 150-pixel
                // reserve.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

                // Insert integrated-spectra pics
                slidePics.add(new Slide.Pic(this, R.drawable.integrated_spectra, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "If beats are being missed, tighten the gap between the two thresholds (tap " +
                                                "the beat-counter as described in the previous section).", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "If beats are being detected too often, widen the gap.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // integrated spectra
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

                // Insert integrated-spectra pics
                slidePics.add(new Slide.Pic(this, R.drawable.integrated_spectra, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "When adjusting the beat-detection thresholds, the goal is for the tick-tock " +
                                                "spikes to consistently reach above the upper threshold (without non-tick "     +
                                                "signal exceeding the threshold)  and for the baseline signal between spikes "  +
                                                "to barely (but consistently) dip below the lower threshold.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // integrated spectra tap controls
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Tap-region picture, then a line stating the number of regions and one paragraph
                // for each action.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert tap-region pics
                slidePics.add(new Slide.Pic(this, R.drawable.integrated_spectra_tap_regions, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The integrated spectra is divided into two regions.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Tapping the left or right regions will respectively " +
                                                "decrease or increase the time scale.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Remember, to alter the beat-detection thresholds (to tighten "                 +
                                                "or widen the gap between the two horizontal lines so as to "    +
                                                "produce more or fewer triangles) tap the beat-counter.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // waveform tap controls
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Same tap-region layout with the 150-pixel reserve.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert tap-region pics
                slidePics.add(new Slide.Pic(this, R.drawable.waveform_tap_regions, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The waveform is divided into four regions.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Tapping the central upper or lower regions will respectively " +
                                                "increase or decrease the amplitude scale.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Tapping the left or right regions will respectively " +
                                                "decrease or increase the time scale.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // axes labels
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Axis pictures reserve 160 pixels.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert axes pics
                slidePics.add(new Slide.Pic(this, R.drawable.spectrum_spectrogram_axes, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 160;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "If the 'Mark axes' preference is selected, then the spectrum and the spectrogram " +
                                                "will be displayed with an overlaid grid.  The time spacing is some power-of-two seconds "  +
                                                "(1, 2, 4, 8, etc.) and the frequency spacing is set in the preferences.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // dB timeline
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Reuses the axes picture resource. Each Slide.Pic decodes its own copy of the
                // bitmap, so this slide holds a separate bitmap from the previous one.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert axes pics
                slidePics.add(new Slide.Pic(this, R.drawable.spectrum_spectrogram_axes, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 160;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "If the spectrogram method is set to 'dB' or '(Sub)octave Bands', "             +
                                                "then a palette legend will be displayed above the spectrogram showing the " +
                                                "dB range.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Since the mic is not calibrated, the dB do not refer to physical dB, but rather " +
                                                "to 'decibels relative to full scale' (dBFS).  16-bit supports ~96dB while 8-bit "   +
                                                "supports ~48bit, although you can adjust the gain.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // octave bands
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Octave-band picture with a 160-pixel reserve, then three paragraphs and a
                // continuation note.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert octave-band pics
                slidePics.add(new Slide.Pic(this, R.drawable.octave_bands, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 160;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "Octave-bands use a base-frequency set in the preferences (440Hz or 1000Hz).", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "While the spectrogram looks about the same in either dB or octave-band mode, the spectrum " +
                                                "looks quite different.  Namely, octaves of the base-frequency are drawn in purple while " +
                                                "all other octaves are drawn in cyan.  The red band on the left edge does not indicate an "+
                                                "octave, but rather the cumulative spectral power below the lowest resolvable band.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // octave bands
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Continuation slide: note, picture, then four paragraphs.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;

                // Insert octave-band pics
                slidePics.add(new Slide.Pic(this, R.drawable.octave_bands, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 160;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "You can specify any number of bands per octave between 1 and 12.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "To resolve lower octaves, increase the transform size, decrease "      +
                                                "the sampling rate, or specify fewer bands per octave.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "To resolve higher octaves, increase the sampling rate.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Obviously, the widest octave range will be obtained by using the highest sampling rate, "  +
                                                "the largest transform size, and the fewest bands per octave.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }

            { // spectrum & spectrogram tap controls
                // Create Slide
                final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
                // Last slide of the display-methods topic.
                final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

                // Create position markers
                float pos = textSizeNormal * 0.5f;

                // Insert tap-region pics
                slidePics.add(new Slide.Pic(this, R.drawable.spectrum_spectrogram_tap_regions, 1.0f, new int[]{0, (int)(pos+=15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
                pos += 150;

                // Add text chunks to current slide
                pos += (addParagraphToSlide(    "The spectrum and the spectrogram are divided into two regions.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                pos += (addParagraphToSlide(    "Tapping the left or right regions will respectively " +
                                                "decrease or increase the spectral gain.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

                // Finalize
                mSlides.add(new Slide(slideTexts, slidePics));
            }
        }

        { // Computing skipped spectra
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 8 (slide 40). Same three-bar layout as the buffer slides, but every bar
            // uses the orange image.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert progress-bar pics
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_orange, new int[]{canvasWidth/3, 10}, new int[]{0, (int)(pos+=15)}));
            // Same width arithmetic as the buffer slides: two thirds of the canvas, multiplied
            // before dividing.
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_orange, new int[]{2*canvasWidth/3, 10}, new int[]{0, (int)(pos+=15)}));
            slidePics.add(new Slide.Pic(this, R.drawable.progress_bar_orange, new int[]{canvasWidth, 10}, new int[]{0, (int)(pos+=15)}));
            pos += 25;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "After recording has stopped you may see an orange progress "+
                                            "bar across the top of the screen.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "This progress bar indicates that WildSpectra Mobile is computing "+
                                            "and filling in spectra that were skipping during recording to maintain "+
                                            "real-time performance.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Operable while generating missed spectrogram lines
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Heading and two body paragraphs, each followed by a blank line.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "NOTE:", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "You can scroll, alter the selection, or perform most other operations "    +
                                            "while the missing spectra are being calculated (while the orange "         +
                                            "progress bar is still progressing and not done), although there may be "   +
                                            "some restrictions.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "You can even put WildSpectra in the background and work in another app while "+
                                            "the missing spectra are being generated, although this process will "         +
                                            "run slower while WildSpectra is in the background so as to not hinder the "  +
                                            "device's performance.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Scrolling
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 9 (slide 42): text only.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "After a long multi-screen-spanning recording has "             +
                                            "stopped, you can scroll through the recording by dragging "    +
                                            "across the spectrogram.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "You can also \"fling\" to scroll a long distance.  The fling intensity " +
                                            "is set in the preferences.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;


            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // playback position
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // pos+15 is not assigned back, so the picture sits 15 pixels below pos while the
            // 160-pixel reserve after it is measured from pos itself.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert timeline pics
            slidePics.add(new Slide.Pic(this, R.drawable.playback_marker, 1.0f, new int[]{0, (int)(pos+15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            // Example with pos 8: the picture top is at 23 and the text y becomes 168.
            pos += 160;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "The playback position is indicated by the playback marker, "   +
                                            "a thin vertical line.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "The playback marker can be explicitly repositioned by tapping "+
                                            "the spectrogram.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // gain markings
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Same placement as the previous slide: picture 15 pixels below pos, text starting 160
            // pixels below pos.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert timeline pics
            slidePics.add(new Slide.Pic(this, R.drawable.gain_changes, 1.0f, new int[]{0, (int)(pos+15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            pos += 160;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Gain changes are indicated with red or green lines (decreasing "   +
                                            "and increasing gain respectively).  Each line is accompanied by a "+
                                            "numerical gain value.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "Some gain changes may have occurred during recording and others "  +
                                            "may have resulted from post-processing commands effected on a past "+
                                            "recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // selection
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Same non-advancing picture offset followed by a single paragraph.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Insert timeline pics
            slidePics.add(new Slide.Pic(this, R.drawable.selection, 1.0f, new int[]{0, (int)(pos+15)}, Slide.Align.CENTER, Slide.Align.ABSOLUTE));
            pos += 160;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "A selection is indicated by a hilighted region of "+
                                            "the spectrogram.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // selection con't
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Text-only slide: three paragraphs and a continuation note.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "A selection is created or altered in one of several ways.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Long-press the spectrogram until the screen flashes red.  Then "+
                                            "drag to make a selection.  If you long-press far from either end "+
                                            "of an existing selection, the selection will first be initialized.  " +
                                            "However, if you long-press near one end of an existing selection, "  +
                                            "you can adjust that end without losing the other end.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Double-tap the screen to select the entire recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // selection con't
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Continuation slide: note at the small pitch, then two paragraphs.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;
            pos += (addParagraphToSlide(    "Double-tap the screen but hold your finger down after the second "+
                                            "tap to initiate a long-press until the screen flashes green.  A "  +
                                            "subsequent drag will create a selection with one end locked to "   +
                                            "the current playback position.  It will make sense when you "      +
                                            "try it.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Triple-tap the screen to completely deselect.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Beat-counting tips
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 10 (slide 48).
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Please see the 'display methods' section to learn about the beat-counter.  "   +
                                            "The following tips will help the beat-counter:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Use an extremely quiet environment.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Place both the Android device and the watch on a table and don't touch them.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Start with the 'Spectrum, dB' spectrum type (if that doesn't work well, try 'Spectrum, Power', especially on a tablet; tablet microphones pick up a lot of background noise).", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            // Bold tips stack with no blank line; the last tip adds one before the note.
            pos += (addParagraphToSlide(    "-Use a small transform size (64 (Pro only), 128 (Pro only), or 256).", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Use a fast sampling rate and max recording frame rate.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            pos += (addParagraphToSlide(    "(Continued on next slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // Beat-counting tips con't
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Continuation slide: note, a repeated header, then the rest of the tips.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "(Continued from previous slide)", textSizeSmall, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeSmall*vScale;
            pos += (addParagraphToSlide(    "Beat-counting tips con't...", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Set the minimum spectrogram height to 'None'.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Hide the level meter, waveform, and spectrum views.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Be patient.  The red 60s needle won't turn dark for the first 60s (until its buffer fills up).  Good stabilization could take another minute or two.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "-Watch the youtube video to learn more about beat-counting.", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;

            // Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }


        { // MISC NOTES
            // Create Slide
            mTopicsFirstSlides[n++] = mSlides.size();
            // Topic entry 11 (slide 50), which fills the last slot of mTopicsFirstSlides. Any
            // further topic start needs a matching entry in mTopicsChoices, because that list sets
            // the array's length.
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Don't confuse the following similar concepts:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            // A bold term on its own line, then its definition directly below with no blank line,
            // then a blank line before the next term.
            pos += (addParagraphToSlide(    "Gain changes", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "alter the visual intensity of the spectrogram but have no effect "    +
                                            "on recording or playback volume.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "The amplification operation", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "alters the amplitude of the underlying recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "Playback amplification", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+0) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "provides on-the-fly playback volume modification without changing "  +
                                            "the recording, much like the volume buttons your device may "        +
                                            "provide.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;



            //Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        { // MISC NOTES
            // Create Slide
            final List<Slide.Text> slideTexts = new ArrayList<Slide.Text>();
            // Final slide: paragraphs, a bold preference name, then its description.
            final List<Slide.Pic> slidePics = new ArrayList<Slide.Pic>();

            // Create position markers
            float pos = textSizeNormal * 0.5f;

            // Add text chunks to current slide
            pos += (addParagraphToSlide(    "Be sure to not accidentally cover the phone's mic with your "    +
                                            "finger.  This is distressingly easy to do without realizing it.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "In addition, be sure to notice the following preference option:", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            // This single item is followed by a blank line because a paragraph comes next, not
            // another item.
            pos += (addParagraphToSlide(    "- Orient UI toward user", textSizeNormal, Typeface.DEFAULT_BOLD, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;
            pos += (addParagraphToSlide(    "When this option is enabled and you tilt the phone button-end-up "     +
                                            "slightly -- as happens naturally when you hold the phone upside-side "+
                                            "down -- the entire interface will be inverted correspondingly.  "      +
                                            "Doing so may improve the sensitivity and overall quality of the recording.", textSizeNormal, Typeface.DEFAULT, pos, vScale, canvasWidth, slideTexts)+1) * textSizeNormal*vScale;



            //Finalize
            mSlides.add(new Slide(slideTexts, slidePics));
        }

        // Runs after every build. An index of -1 from a fresh start, 0, or one saved against a
        // longer list resets to the topics list and its widget layout. An in-range index from a
        // retained or restored state is kept.
        if(mSlideNum <= 0 || mSlideNum >= mSlides.size()) //Fall back to the topics list
        {
            mSlideNum = 0;
            enableDisableUIWidgets();
        }
        // Set again from the new list, because earlier refreshes may have run while mSlides was
        // still empty, which leaves Forward disabled. Example: returning to slide 10 of 52 enables
        // both arrows.
        mBackButton.setEnabled(mSlideNum > 1);
        mForwardButton.setEnabled(mSlideNum < mSlides.size()-1);
    }

    /**
     * Paints the slide at mSlideNum onto cv, building the slide list from cv's size first if none
     * exists. It fills the background white, then draws the texts in list order, then the
     * pictures, then the pagination label. Pictures are drawn after texts, so a picture that
     * overlaps a text line is painted over it.
     */
    public void drawCurrentSlide(final Canvas cv)
    {
        // The size-dependent layout happens here on the first draw, since this is where a canvas
        // size first becomes available.
        if(mSlideNum == -1 || mSlides.isEmpty())
            createSlides(cv);

        // mSlideNum must be a valid index here. createSlides guarantees that when it runs;
        // otherwise it holds because slides are only reused at the same size.
        final Slide s = mSlides.get(mSlideNum);
        mView = (TutorialView)this.findViewById(R.id.mainView);
        mView.setOwner(this);

        // One Paint serves every item; each text sets its own size, typeface and color before it
        // is drawn.
        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        // The whole canvas is cleared to white before each repaint.
        cv.drawColor(Color.WHITE);
        final int cvw = cv.getWidth();
        final int cvh = cv.getHeight();
        // Canvas midpoints used by CENTER alignment.
        final int cvw2 = cvw/2;
        final int cvh2 = cvh/2;
        for(final Slide.Text t: s.mTexts)
        {
            p.setTextSize(t.mSize);
            p.setTypeface(t.mStyle);
            p.setColor(t.mColor);
            float x = t.mPos[0];
            float y = t.mPos[1];
            // Horizontal centering from the measured string width: a 200-pixel string on a
            // 480-pixel canvas starts at 240 - 100 = 140. Lines from addParagraphToSlide are
            // ABSOLUTE and keep their x of 10.
            if(t.mHAlign == Slide.Align.CENTER)
                x = cvw2 - p.measureText(t.mText)/2;
            if(t.mVAlign == Slide.Align.CENTER)
                y = cvh2 - p.measureText(t.mText)/2;
            cv.drawText(t.mText, x, y, p);
        }
        for(final Slide.Pic pic: s.mPics)
        {
            // The whole bitmap is the source and is scaled into dst, so the stored rectangle
            // decides the drawn size.
            final Rect src = new Rect(0, 0, pic.mBM.getWidth(), pic.mBM.getHeight());
            // Works on a copy, so centering does not overwrite the laid-out rectangle kept in the
            // slide.
            final Rect dst = new Rect(pic.mDst);
            final int dstw = dst.width();
            final int dsth = dst.height();
            // Example: an 80-pixel-wide picture on a 480-pixel canvas gets left 200 and right 280;
            // the stored left from pos is ignored.
            if(pic.mHAlign == Slide.Align.CENTER)
            {
                dst.left = cvw2 - dstw/2;
                dst.right = dst.left + dstw;
            }
            // Vertical centering works the same way around the canvas's vertical midpoint.
            // Pictures built in createSlides use ABSOLUTE here and keep their stored top.
            if(pic.mVAlign == Slide.Align.CENTER)
            {
                dst.top = cvh2 - dsth/2;
                dst.bottom = dst.top + dsth;
            }
            cv.drawBitmap(pic.mBM, src, dst, p);
        }

        //draw "slide/total" string in upper right corner
        if(mSlideNum > 0) //not on the topics list
        {
            // A 10-pixel label, raised to 15 when both canvas sides exceed 320; the int *= 1.5
            // truncates back to an int.
            int slideNumFontHeight = 10;
            if(cv.getWidth() > 320 && cv.getHeight() > 320)
                slideNumFontHeight *= 1.5;
            p.setTextSize(slideNumFontHeight);
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.DKGRAY);
            // The total leaves out the topics list: with 52 slides, slide 5 reads 5/51.
            final String pagination = "" + mSlideNum + "/" + (mSlides.size()-1);
            // Right-aligned with a 2-pixel margin by subtracting the measured label width from the
            // canvas width.
            final float x = cv.getWidth()-2-p.measureText(pagination);
            // The baseline sits one pixel below the font size, so the label starts just inside the
            // top edge.
            final float y = slideNumFontHeight+1;
            cv.drawText(pagination, x, y, p);
        }
    }
}
