/*
 * Runs the app's main screen. It records audio into a Recording, plays it back through a PlayBack,
 * and draws both in a MainView, keeping the transport buttons and options menu in step with a
 * five-value State. The lifecycle callbacks carry the same Recording and PlayBack across
 * recreation, either through the non-configuration instance or through a static AppState written
 * in onSaveInstanceState. At creation they also decide whether an external WAV file or stream must
 * be read once the view exists. Worker code reports back through the show*, progress-dialog and
 * notify* methods, which move onto the UI thread with runOnUiThread. Dialogs use the managed
 * showDialog, onCreateDialog, onPrepareDialog path, and an orientation listener flips the layout
 * upside down after a held tilt.
 */
package com.valdario.android.wildspectramobilelite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener in four roles: list clicks in every list dialog, cancels on the
 * progress and version-history dialogs, the orientation sensor, and AudioRecord position updates.
 * The two AudioRecord callbacks below are empty. Because one object serves several dialogs, the
 * shared callbacks rely on mDialogMode to tell which dialog raised the event.
 */
public class MainActivity extends Activity
     implements    AdapterView.OnItemClickListener,
                   AudioRecord.OnRecordPositionUpdateListener,
                   DialogInterface.OnCancelListener,
                   SensorEventListener     {

    /**
     * Access level constants. mAccess is a compile-time constant fixed to the lite level, so any
     * comparison against it is settled when the class is compiled rather than at run time.
     */
    public final  static int   ACCESS_BETA                                = 0,
                               ACCESS_LITE                                = 1,
                               ACCESS_PRO                                 = 2;
    public final  static int   mAccess                                    = ACCESS_LITE;



    /**
     * Transport state. Each record or play button toggles between PAUSED and its own state. PAUSED
     * is the only state in which the options-menu button and rewind are enabled, and the only one
     * in which a tilt flip or the deferred external-file read can happen.
     */
    public enum State          {PAUSED,
                                RECORDING_FOREVER,
                                RECORDING_TO_END,
                                PLAYING,
                                PLAYING_LOOP           };
    /**
     * Result of classifying one orientation reading in onSensorChanged. FLAT means the chosen axis
     * stayed within plus or minus 10 degrees, and a FLAT reading never starts a flip.
     */
    public enum Tilt           {RIGHT_SIDE_UP,
                                FLAT,
                                UPSIDE_DOWN            };
    /**
     * Touch interaction modes, listed in the same order as the labels in mTouchModeChoices. This
     * class sets mTouchMode only in its initializer and otherwise reads it only through
     * getTouchMode.
     */
    public enum TouchMode      {SCROLL,
                                MOVE,
                                SELECT                 };



    public  final static boolean DEBUG                                    = false;
    /**
     * Shared by all instances. Each method that opens with a level-1 v call closes with
     * Logger.indent(-1), so the nesting stays balanced. A new early return placed between the two
     * would leave every later log line one level deeper.
     */
    private static       Logger mLogger                                   = new Logger ("MA", true);



    /**
     * Written by onSaveInstanceState so that a recreated activity in the same process can adopt
     * the same Recording and PlayBack even when no non-configuration instance was handed over.
     * onCreate finishes the activity it names and clears it. onDestroy clears it only while it
     * still names the instance being destroyed.
     */
    private static AppState             mAppStateLastInstance             = null;
    /**
     * Lets the anonymous listeners and Runnables below reach the activity, because inside those
     * classes this refers to the inner object rather than to MainActivity.
     */
    private        MainActivity         mSelf                             = this;
    /**
     * Static, so the status-bar warning in readPrefs appears at most once per process.
     * onActivityResult sets it false before a preference refresh, which keeps the warning from
     * appearing from then on.
     */
    private static boolean              mNeedToShowStatusBarBugWarning    = true;
    /**
     * Created once per activity instance by the field initializer and installed as the default
     * handler in onCreate. Its constructor unwraps any earlier handler of the same type, so
     * recreating the activity does not lengthen the handler chain.
     */
    private        MAUncaughtExceptionHandler
                                        mMAUncaughtExceptionHandler       = new MAUncaughtExceptionHandler ();
    /**
     * Static one-shot flag shared by both record buttons. Only the first recording start in a
     * process, of either kind, shows the reminder toast.
     */
    private static boolean              mNeedToShowRecordingUIToast       = true;
    /**
     * Set by setupLayout from the inflated layout on every rebuild. It is still null during the
     * readPrefs call in onCreate, which is why readPrefs tests it before calling requestLayout.
     */
    public         MainView             mMainView                         = null;
    /**
     * Assigned only in onCreate, either adopted from an AppState or newly built, and never
     * replaced afterwards. Both therefore survive layout rebuilds, tilt flips and recreation
     * within the process.
     */
    private        Recording            mRecording                        = null;
    private        PlayBack             mPlayBack                         = null;

    /**
     * How long a flipped tilt must be held without a break before the display rotates; see
     * onSensorChanged.
     */
    private static final long           TILT_HYSTERESIS_MS                = 2000;
    /**
     * Reset to the current time by every reading that does not call for a flip. The difference
     * between now and this value therefore measures how long the flipped position has been held
     * continuously.
     */
    private              long           mTimeOfLastTiltFlipMS             = 0;
    /**
     * Keeps the hold-to-flip toast to once per held tilt. It is cleared when the tilt returns to
     * the shown orientation and when a flip completes.
     */
    private              boolean        mTiltFlipToastShown               = false;

    /**
     * Created in initLayout from the keep-awake and brightness preferences but not acquired there.
     * lockScreen acquires it and unlockScreen releases it; both tolerate a null lock and check
     * isHeld first, so repeated calls neither acquire twice nor release an unheld lock.
     */
    private        PowerManager.WakeLock
                                        mWakeLock                         = null;
    /**
     * Obtained once in onCreate. onResume registers this activity with it and onPause unregisters
     * it, so orientation events arrive only while the activity is resumed.
     */
    private        SensorManager        mSensorManager                    = null;

    /**
     * Constructed together with the activity and repointed with setOwner when an AppState is
     * adopted in onCreate.
     */
    private        TipsManager          mTipsManager                      = new TipsManager (this);

    /**
     * Id of the dialog most recently prepared, set in onPrepareDialog. onCancel, onItemClick and
     * the Cancel and OK handlers use it to find the current dialog, because one listener object
     * serves them all.
     */
    private              int            mDialogMode                       = DLOG_NONE_ID;
    /**
     * Message for the next progress dialog. onPrepareDialog reads it when the dialog is shown, so
     * the show methods set it before posting showDialog.
     */
    private              String         mProgressDialogMsg                = "";
    private              String         mProgressDialogTitle              = "";
    private              int            mProgressDialogProgress           = 0;
    private              int            mProgressDialogSecondaryProgress  = 0;
    /**
     * Dialog whose child views the save, playback-settings, gain and amplify handlers look up at
     * click time. Each handler sets it back to null after dismissing.
     */
    private              Dialog         mActiveDialog                     = null;
    /**
     * Hold the live progress dialogs from onPrepareDialog until the close methods null them on the
     * UI thread. The set* methods do nothing while these are null, and the show methods spin until
     * they become non-null.
     */
    private              Dialog         mIndeterminateProgressDialog      = null;
    private              Dialog         mDeterminateProgressDialog        = null;
    /**
     * Dialog id read by the Runnable in showDialogOnMainThread when that Runnable runs, not when
     * it is posted.
     */
    private              int            mShowDialogId                     = 0;

    /**
     * FIFO queues behind the show* methods. Each call appends one message and posts one Runnable
     * that removes the head, so dialogs open in the order the calls were made.
     */
    private              List<String>   mTipMsgs                          = new LinkedList<> ();
    private              List<String>   mWarningMsgs                      = new LinkedList<> ();
    private              List<String>   mErrorMsgs                        = new LinkedList<> ();
    private              List<String>   mExceptionErrorMsgs               = new LinkedList<> ();
    private              List<String>   mFatalErrorMsgs                   = new LinkedList<> ();
    private              List<String>   mFatalExceptionErrorMsgs          = new LinkedList<> ();
    /**
     * Text for the next toast. The toast Runnable reads this field when it runs on the UI thread.
     */
    private              String         mToastMsg                         = "";
    /**
     * Full text built by the two exception-error methods before it is queued.
     */
    private              String         mExceptionErrStr                  = "";
    /**
     * Set when the user cancels a progress dialog and exposed through
     * getFatalOperationCancelation. No code in this class sets either flag back to false once it
     * is true.
     */
    private              boolean        mFatalOperationCancelation        = false;
    private              boolean        mFatalOperationCancelationPermanent
                                                                          = false;

    /**
     * How this instance was launched, chosen in onCreate. notifyOfViewChange reads an external
     * file or stream only for ACTIVITY_REQUEST_EXTERNAL_ENTRY. onResume turns RESUME_FROM_PREFS
     * into RESUME_EDIT, and setPostInitialLaunchEdit sets RESUME_EDIT.
     */
    private        int                  mLaunchMethod                     = ACTIVITY_REQUEST_UNKNOWN;
    /**
     * True when onCreate adopted the Recording and PlayBack from an AppState rather than building
     * new ones.
     */
    protected      boolean              mLaunchedFromRetainedAppState     = false;
    private        boolean              mFinishViaBackButton              = false;
    private        boolean              mExitAfterSaving                  = false;
    /**
     * Source of the external launch data: a filesystem path for file URIs and SEND shares, or an
     * open stream plus a type tag for content URIs. notifyOfViewChange uses the path whenever it
     * is non-empty and falls back to the stream otherwise.
     */
    private        String               mExternalLaunchFilePath           = null;
    private        InputStream          mExternalLaunchInputStream        = null;
    private        String               mExternalLaunchInputStreamType    = null;

    /**
     * Starts PAUSED, and initLayout forces it back to PAUSED on every layout rebuild.
     */
    private        State                mState                            = State.PAUSED;
    /**
     * Labels for the touch modes, in the same order as the TouchMode constants.
     */
    public  final  static String[]      mTouchModeChoices                 =
                                            {"Scroll", "Move", "Select" };
    private        TouchMode            mTouchMode                        = TouchMode.SCROLL;

    /**
     * True only from the end of onResume until onPause. While it is false, onSensorChanged ignores
     * readings, so no flip can start before the layout and its listeners exist.
     */
    private        boolean              mSettledDown                      = false;

    /**
     * Cleared by onPause, onStop, onDestroy and onSaveInstanceState; set by onCreate, onResume and
     * onRestoreInstanceState. Other code reads it through getAppIsInForeground.
     */
    private        boolean              mAppIsInForeground                = false;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once per id and
     * onPrepareDialog fills it on every show; an id with no case in onCreateDialog gets null from
     * it.
     */
    protected final static int          DLOG_NONE_ID                      = 0,
                                        DLOG_INDETERMINATE_PROGRESS_ID    = 1,
                                        DLOG_DETERMINATE_PROGRESS_ID      = 2,
                                        DLOG_NEW_INSTALLATION_ID          = 3,
                                        DLOG_UPGRADE_ID                   = 4,
                                        DLOG_OPEN_ID                      = 10,
                                        DLOG_SAVE_ALL_ID                  = 11,
                                        DLOG_SAVE_SELECTION_ID            = 12,
                                        DLOG_SAVE_PNG_ALL_ID              = 13,
                                        DLOG_SAVE_PNG_SELECTION_ID        = 14,
                                        DLOG_PLAYBACK_SETTINGS_ID         = 15,
                                        DLOG_OPERATIONS_ID                = 16,
                                        DLOG_EXTRAS_ID                    = 100,
                                        DLOG_VERSION_HISTORY_ID           = 210,
                                        DLOG_VERSION_HISTORY_SECTION_ID   = 211,
                                        DLOG_OPERATIONS_SET_GAIN_ID       = 1000,
                                        DLOG_OPERATIONS_AMPLIFY_ID        = 1001;

    /**
     * Labels of the Extras dialog rows, in display order. onItemClick compares the chosen row
     * against these exact strings, so renaming one here needs the matching branch there changed as
     * well.
     */
    public  final static String[]       mExtraMenuOptions                 =
                                            {"Tutorial",
                                             "FFT Tests",
                                             "About WildSpectra Mobile",
                                             "Version History",
                                             "New User Welcome",
                                             "Upgrade Welcome"};
    /**
     * Version history sections, newest first. getVersionHistorySectionResourceName walks this
     * array by index in the same order as its if chain, and entry zero also forms
     * mErrorLogAppVersionName, so reordering the array changes both.
     */
    public  final  static String[]      mVersionHistorySections           =
                                            {"v4.2.1",
                                             "v4.2",
                                             "v4.1.1",
                                             "v4.1",
                                             "v4.0",
                                             "v3.0.1",
                                             "v3.0",
                                             "v2.0.2",
                                             "v2.0.1",
                                             "v2.0",
                                             "v.1.1",
                                             "v1.0"};
    private        String               mVersionHistorySection            = "";
    /**
     * Built once when the class loads, from the first entry of mVersionHistorySections prefixed
     * with "A: ".
     */
    public  static String               mErrorLogAppVersionName           =
                                            "A: " + mVersionHistorySections[0];

    /**
     * Values for mLaunchMethod. ACTIVITY_REQUEST_CREATE is also the request code for every
     * startActivityForResult in this class, which is why onActivityResult does not branch on the
     * request code.
     */
    public final static int             ACTIVITY_REQUEST_UNKNOWN          = -1,
                                        ACTIVITY_REQUEST_EXTERNAL_ENTRY   = 1,
                                        ACTIVITY_REQUEST_CREATE           = 2,
                                        ACTIVITY_REQUEST_EDIT             = 3,
                                        ACTIVITY_REQUEST_RESUME_EDIT      = 4,
                                        ACTIVITY_REQUEST_RESUME_RESTORE   = 5,
                                        ACTIVITY_REQUEST_RESUME_FROM_PREFS= 6;

    /**
     * Options-menu item ids as offsets from Menu.FIRST. onCreateOptionsMenu adds them,
     * onPrepareOptionsMenu shows, hides and enables them, and onOptionsItemSelected maps each one
     * to a dialog or an activity.
     */
    private final static int            OPEN_ID                           = Menu.FIRST,
                                        SAVE_ALL_ID                       = Menu.FIRST + 1,
                                        SAVE_SELECTION_ID                 = Menu.FIRST + 2,
                                        SAVE_PNG_ALL_ID                   = Menu.FIRST + 3,
                                        SAVE_PNG_SELECTION_ID             = Menu.FIRST + 4,
                                        OPERATIONS_ID                     = Menu.FIRST + 10,
                                        PLAYBACK_SETTINGS_ID              = Menu.FIRST + 100,
                                        PREFS_ID                          = Menu.FIRST + 101,
                                        TUTORIAL_ID                       = Menu.FIRST + 102,
                                        FFT_TEST_ID                       = Menu.FIRST + 103,
                                        ABOUT_ID                          = Menu.FIRST + 104,
                                        EXTRAS_ID                         = Menu.FIRST + 200;


    /**
     * Logs the exception message one level in, then each stack frame at that same level, starting
     * from the frame where the exception was thrown. It closes the level with Logger.indent(-1)
     * before returning.
     */
    public static void dumpException (Exception e) {
        mLogger.v (1,
                   "Exception", e.getMessage        () + " ");
        StackTraceElement[] stElms =    e.getStackTrace ();
        for (StackTraceElement  stElm   : stElms) {
            mLogger.v (0,
                       "StackTraceElement", stElm.toString () + " ");
        }
        Logger.indent (-1);
    }

    /**
     * Sets mLaunchMethod to RESUME_EDIT. Because notifyOfViewChange reads external input only for
     * EXTERNAL_ENTRY, this also stops any further reads of the launch file or stream.
     */
    public void setPostInitialLaunchEdit () {
        mLaunchMethod = ACTIVITY_REQUEST_RESUME_EDIT;
    }

    /**
     * Builds the activity in a fixed order: install the crash handler, set window features and
     * content, load preferences and tips history, then look for an AppState. With one, the
     * Recording and PlayBack are adopted and repointed at this instance. Without one, the
     * saved-state bundle or the intent decides mLaunchMethod and any external file or stream. A
     * new Recording and PlayBack are made only after that, and only when none was adopted, so
     * recreation keeps the recorded audio.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Starts logging at indent zero for the new instance, whatever an earlier instance left
        // behind.
        mLogger.resetIndent ();
        // Logs the last eight characters of toString to tell instances apart across recreation.
        // For example, a toString ending in @1a2b3c4d logs 1a2b3c4d.
        mLogger.v (1, "onCreate", "" + this.toString ().substring (this.toString ().length () - 8) + " begin");

        super.onCreate (savedInstanceState);

        // Installs this instance's handler for all threads. Its constructor recorded the previous
        // default handler, so a crash writes an error log and is then passed on to that handler.
        Thread.setDefaultUncaughtExceptionHandler (mMAUncaughtExceptionHandler);

        // The platform requires window features to be requested before the first setContentView,
        // so this must stay above the call that follows.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // Kept for the register and unregister calls in onResume and onPause.
        mSensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);

        setContentView (R.layout.main_activity);
            readPrefs (true);   // Note, this sets the view by inflating the layout xml

            try {
                // A missing or unreadable tips history file is ignored.
                mTipsManager.readTipsHistory (openFileInput (TipsManager.mTipsHistoryFilename));
            } catch (Exception e) {}
            // Non-null only when the previous instance handed its state over through
            // onRetainNonConfigurationInstance. That AppState carries a null activity.
            AppState        appState = (AppState) getLastNonConfigurationInstance ();
                            mLogger.v (0,
                                       "onCreate",
                                       "appState " +
                                       ((appState != null) ? "!=" : "==") +
                                       " null, mAppStateLastInstance " +
                                       ((appState != null) ? "!=" : "==") +
                                       " null");
                            // Falls back to the static copy written by onSaveInstanceState, which
                            // may also be null.
                            if (appState == null) {
                                appState = mAppStateLastInstance;
                            }
                            // When the static copy still names an earlier activity, that activity
                            // is finished and the static is cleared. The local appState taken
                            // above keeps its reference, so the adopted objects are not lost.
                            if (mAppStateLastInstance           != null &&
                                mAppStateLastInstance.mMainActivity
                                                                != null    ) {
                                mLogger.v (0,
                                           "onCreate",
                                           "Killing " +
                                           mAppStateLastInstance.mMainActivity.toString ().substring (this.toString ().length () - 8));
                                mAppStateLastInstance.mMainActivity.finish    ();
                                mAppStateLastInstance = null;
                            }
                            if (appState                        != null) {
                                mLogger.v (0,
                                           "onCreate", "appState != null");
                                // Closes any progress dialog that was posted before the handover.
                                // Both calls post to the UI thread and ignore the error raised
                                // when no such dialog was ever shown.
                                closeIndeterminateProgressDialog ();
                                closeDeterminateProgressDialog   ();
                                mRecording    = appState.mRecording;
                                mPlayBack     = appState.mPlayBack;
                                // Repoints the adopted objects at this instance so that their
                                // callbacks reach the live activity rather than the finished one.
                                mRecording.setOwner (this);
                                mPlayBack.setOwner  (this);
                                if (mTipsManager != null) {
                                    mTipsManager.setOwner (this);
                                }
                                // The state was adopted, so mLaunchMethod keeps its initial
                                // UNKNOWN value and nothing external is read.
                                mLaunchedFromRetainedAppState = true;
                            }
                            else {
                                mLogger.v (0,
                                           "onCreate", "appState == null");
                                // Default when nothing below applies. A saved-state bundle means a
                                // restore; otherwise the intent's action decides.
                                mLaunchMethod = ACTIVITY_REQUEST_UNKNOWN;
                                if (savedInstanceState != null) {
                                    mLogger.v (0,
                                               "onCreate", "savedInstanceState != null");
                                    mLaunchMethod = ACTIVITY_REQUEST_RESUME_RESTORE;
                                }
                                else {
                                    mLogger.v (0,
                                               "onCreate", "savedInstanceState == null");

                                    Intent      intent   = getIntent ();
                                    Bundle      extras   = intent.getExtras ();
                                    String      action   = intent.getAction ();
                                    if (action           != null) {
                                        mLogger.v (0, "onCreate", "action != null");
                                        // A launcher start restores rather than reading anything
                                        // external.
                                        if (action.equals (Intent.ACTION_MAIN)) {
                                            mLogger.v (0, "onCreate", "action == MAIN");
                                            mLaunchMethod = ACTIVITY_REQUEST_RESUME_RESTORE;
                                        }
                                        else if    (action.equals (Intent.ACTION_EDIT)
                                                ||  action.equals (Intent.ACTION_VIEW)) {
                                            mLogger.v (0, "onCreate", "action == EDIT || VIEW");
                                            // EDIT and VIEW carry a data URI. A file URI gives a
                                            // path, a content URI gives a stream, a missing URI
                                            // leaves the launch method at UNKNOWN, and any other
                                            // scheme falls back to CREATE.
                                            String  uriStr = intent.getDataString ();
                                            if (uriStr     != null) {
                                                Uri     uri     = Uri.parse (uriStr);
                                                String  scheme     = uri.getScheme ();
                                                // The path is stored now and read later by
                                                // notifyOfViewChange, once the view exists.
                                                if (scheme.equals ("file")) {
                                                    mLaunchMethod         = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
                                                    mExternalLaunchFilePath = uri.getPath ();
                                                }
                                                else if (scheme.equals ("content")) {
                                                    // A sender may leave the type out; the
                                                    // content provider then tells it, or nothing.
                                                    String  mimeType    = intent.resolveType (this);
                                                    mLaunchMethod       = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
                                                    // Only a WAV MIME type tags the stream. Any other
                                                    // type leaves mExternalLaunchInputStreamType null,
                                                    // so notifyOfViewChange skips parsing and reports
                                                    // the read as failed.
                                                    if ("audio/x-wav".equals (mimeType) ||
                                                        "audio/wav".equals (mimeType)      ) {
                                                        mExternalLaunchInputStreamType = "wav";
                                                    }
                                                    try {
                                                        // Opens the stream now, while the intent's URI is at
                                                        // hand. If opening throws, the launch falls back to
                                                        // CREATE and nothing external is read.
                                                        mExternalLaunchInputStream = getContentResolver ().openInputStream (intent.getData());
                                                    } catch (Exception e) {
                                                        mLaunchMethod = ACTIVITY_REQUEST_CREATE;
                                                    }
                                                }
                                                else {
                                                    mLaunchMethod = ACTIVITY_REQUEST_CREATE;
                                                }
                                            }
                                        }
                                        else if    (action.equals (Intent.ACTION_SEND)
                                                    &&  extras != null
                                                    &&  extras.containsKey (Intent.EXTRA_STREAM)) {
                                            mLogger.v (0, "onCreate", "action == SEND, extras has stream");
                                            // SEND accepts a WAV type or the wildcard type. The
                                            // shared stream URI is used only for its path; it is
                                            // not opened as a stream.
                                            String  mimeType = intent.getType ();
                                            if      ("audio/x-wav".equals (mimeType) ||
                                                     "audio/wav".equals (mimeType)   ||
                                                     "*/*".equals (mimeType)) {
                                                Uri uri = (Uri) extras.get (Intent.EXTRA_STREAM);
                                                mExternalLaunchFilePath = uri.getPath ();
                                                // Strips a leading /file segment from the URI path.
                                                // The double-slash form is tested first because it
                                                // also matches the single-slash prefix:
                                                // /file//x/a.wav loses six characters and
                                                // /file/x/a.wav loses five, and both leave /x/a.wav.
                                                if      (mExternalLaunchFilePath.startsWith ("/file//")) {
                                                    mExternalLaunchFilePath = mExternalLaunchFilePath.substring (6);
                                                }
                                                else if (mExternalLaunchFilePath.startsWith ("/file/")) {
                                                    mExternalLaunchFilePath = mExternalLaunchFilePath.substring (5);
                                                }
                                                mLaunchMethod           = ACTIVITY_REQUEST_EXTERNAL_ENTRY;
                                            }
                                            else {
                                                mLogger.v (0, "onCreate", "Unknown mime type");
                                                mLaunchMethod = ACTIVITY_REQUEST_CREATE;
                                            }
                                        }
                                    }
                                    else {
                                        mLogger.v (0, "onCreate", "action == null");
                                        // An intent with no action starts a fresh recording.
                                        mLaunchMethod = ACTIVITY_REQUEST_CREATE;
                                    }
                                }
                            }
                            // Null on every path except an adopted AppState. The PlayBack is sized
                            // by the channel-count preference, which is why readPrefs has to run
                            // earlier in this method.
                            if (mRecording == null) {
                                mLogger.v (0, "onCreate", "mRecording == null");
                                mRecording = new Recording (this);
                                mPlayBack  = new PlayBack  (mSelf,
                                                            mRecording,
                                                            PreferencesActivity.mNumChannels);
                                // Completes the two-way link: the PlayBack was built with the
                                // Recording, and now the Recording is told about the PlayBack.
                                mRecording.setPlayBack(mPlayBack);
                            }
        // Beat-counter tips are offered only while the beats preference is on.
        if (PreferencesActivity.mShowBeats != 0) {
            // Show the beat counter documentation first, the purchase request afterwards
            if (mTipsManager.hasTipBeenShown ("BEAT_COUNTER_DOCUMENTATION")) {
                mTipsManager.showTip ("BEAT_COUNTER_PURCHASE_REQUEST", false);
            }
            else {
                mTipsManager.showTip ("BEAT_COUNTER_DOCUMENTATION",    false);
            }
        }

        // A new instance starts with no back-button finish pending and counts as in the
        // foreground.
        mFinishViaBackButton = false;

        mAppIsInForeground = true;

        Logger.indent (-1);
    }

    /**
     * Loads the preferences file into PreferencesActivity's static fields and replaces the content
     * view to match them. A missing or unreadable file is ignored, and the static fields keep
     * whatever they held. The new layout's buttons have no listeners until setupLayout runs, which
     * onResume and the other callers do. adjustStatusBar is true only from onCreate and after the
     * preferences screen reports a change, the two points where the fullscreen flags are
     * reapplied.
     */
    protected void readPrefs (boolean adjustStatusBar) {
        try {
            PreferencesActivity.readPrefs (getBaseContext (),
                                           openFileInput (PreferencesActivity.mPrefsFilename));
        } catch (Exception e) {
           e.getMessage ();
        }
        if (!PreferencesActivity.mUseUpsideDownUI) {
            // Chooses one of four layouts: normal or upside-down according to the upside-down
            // preference, and within each the compact layout when the UI scalar is at most 1, the
            // normal-buttons layout otherwise. For example, scalar 2 with upside-down on selects
            // main_activity_normal_buttons_upside_down.
            if (PreferencesActivity.mUIScalar <= 1) {
                setContentView (R.layout.main_activity);
            }
            else {
                setContentView (R.layout.main_activity_normal_buttons);
            }
        }
        else {
            if (PreferencesActivity.mUIScalar <= 1) {
                setContentView (R.layout.main_activity_upside_down);
            }
            else {
                setContentView (R.layout.main_activity_normal_buttons_upside_down);
            }
        }
        if (adjustStatusBar) {
            // Each branch clears the opposite flag before adding its own, so the two conflicting
            // fullscreen flags are never both set.
            if (PreferencesActivity.mShowStatusBar != 0) {
                getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow ().addFlags   (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            else {
                getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow ().addFlags   (WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        // Null on the call from onCreate, before setupLayout has found the view.
        if (mMainView      != null) {
            mMainView.requestLayout ();
        }
        // Depends on the preference itself, not on adjustStatusBar, so the warning can also appear
        // from onResume. The static flag limits it to one showing.
        if (PreferencesActivity.mShowStatusBar == 0) {
            if (mNeedToShowStatusBarBugWarning) {
                showWarning ("Hiding the status bar suffers from a minor bug. If you find that " +
                             "the layout is offset from the screen by a small amount, you can " +
                             "fix this by quickly tapping the menu button twice (to show and " +
                             "then hide the menu). This pushes the layout to its " +
                             "proper position.\n");
                mNeedToShowStatusBarBugWarning = false;
            }
        }
    }

    @Override
    protected void onStart () {
        mLogger.v (1,
                   "onStart", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        super.onStart ();
        Logger.indent (-1);
    }

    /**
     * Re-registers the orientation listener that onPause removed, then rereads preferences and
     * rebuilds the whole layout, so values changed while paused take effect. It ends by marking
     * the activity settled, which enables tilt flipping, and by checking for a first-run or
     * upgrade welcome.
     */
    @Override
    protected void onResume () {
        mLogger.v (1,
                   "onResume", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        super.onResume ();
        // Uses the first orientation sensor if the device has one. Without one, no listener is
        // registered and tilt flipping never happens.
        List<Sensor> sensors = mSensorManager.getSensorList
                                                     (Sensor.TYPE_ORIENTATION);
        if (!sensors.isEmpty ()) {
            mSensorManager.registerListener (this,
                                             sensors.get (0),
                                             SensorManager.SENSOR_DELAY_UI);
        }
        // false leaves the fullscreen flags as they are; only onCreate and a preference refresh
        // change them.
        readPrefs (false);
        setupLayout ();
        initLayout  ();
        // An empty recording shows the splash screen in place of an empty plot.
        if (mRecording     != null) {
            if (mRecording.getRecordingLength () == 0 &&
                mMainView                        != null) {
                mMainView.showSplashScreen ();
            }
        }
        mFinishViaBackButton = false;
        // From here on, onSensorChanged may flip the layout.
        mSettledDown                                    = true;

        mAppIsInForeground                              = true;

        // A return from the preferences screen continues as an ordinary edit session.
        if (mLaunchMethod == ACTIVITY_REQUEST_RESUME_FROM_PREFS) {
            mLaunchMethod = ACTIVITY_REQUEST_RESUME_EDIT;
        }

        // Runs on every resume, but shows nothing once the version flag file for the installed
        // version exists.
        showFirstTimeDialog ();

        Logger.indent (-1);
    }

    /**
     * Stops everything that must not continue in the background: both progress dialogs, the wake
     * lock, recording, playback, a rotation in progress and the sensor listener. Clearing
     * mSettledDown makes any sensor event that still arrives do nothing.
     */
    @Override
    protected void onPause () {
        mLogger.v (1,
                    "onPause", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        super.onPause      ();
        closeIndeterminateProgressDialog ();
        closeDeterminateProgressDialog   ();
        unlockScreen ();
        // cleanStop leaves mState unchanged here; the initLayout call in the next onResume sets it
        // back to PAUSED.
        mRecording.cleanStop                      ();
        mPlayBack.cleanStop                       ();
        if (mRecording.getSpectrogram ()   != null) {
            mRecording.getSpectrogram ().killRotate180Thread ();
        }
        mSettledDown = false;
        mAppIsInForeground = false;
        mSensorManager.unregisterListener (this);
        Logger.indent (-1);
    }

    @Override
    protected void onStop () {
        mLogger.v (1,
                   "onStop", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        super.onStop       ();
        mAppIsInForeground = false;
        Logger.indent (-1);
    }

    /**
     * Clears the static AppState only if it names this instance, so a newer instance's saved state
     * survives the destruction of an older one.
     */
    @Override
    protected void onDestroy () {
        mLogger.v (1,
                   "onDestroy", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        super.onDestroy ();
        if (mAppStateLastInstance != null) {
            if (mAppStateLastInstance.mMainActivity == this) {
                mAppStateLastInstance = null;
            }
        }
        mAppIsInForeground = false;
        Logger.indent (-1);
    }

    /**
     * Puts no recording data into the bundle. It adds a marker entry and stores the live Recording
     * and PlayBack in the static AppState, which the next onCreate in the same process adopts. If
     * the process ends, only the marker survives, and onCreate then builds a new, empty Recording.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        mLogger.v (1,
                   "onSaveInstanceState", "" + this.toString ().substring (this.toString ().length () - 8) + " ");

        closeIndeterminateProgressDialog ();
        closeDeterminateProgressDialog   ();

        // Marker entry. onCreate only checks whether a bundle arrived, not what it contains.
        savedInstanceState.putBoolean ("key", true);

        if (mRecording           != null &&
            mRecording.getSpectrogram () != null) {
            // Stops any rotation thread before the objects are handed to another instance.
            mRecording.getSpectrogram ().killRotate180Thread ();
        }

        mAppStateLastInstance = new AppState (this,
                                              mRecording,
                                              mPlayBack);
        mAppIsInForeground    = false;
        super.onSaveInstanceState (savedInstanceState);
        Logger.indent (-1);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        mLogger.v (1,
                   "onRestoreInstanceState", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        mAppIsInForeground    = true;
        super.onRestoreInstanceState (savedInstanceState);
        Logger.indent (-1);
    }

    /**
     * Retain all appropriate activity state when we rotate.  Objects passed here as the last (non)
     * configuration instance are available again in the next activity via getLastNonConfigurationInstance ().
     */
    @Override
    public Object onRetainNonConfigurationInstance () {
        mLogger.v (1,
                   "onRetainNonConfigurationInstance", "" + this.toString ().substring (this.toString ().length () - 8) + " ");
        // The dialogs and the rotation thread belong to this instance, so they are closed or
        // stopped before the Recording and PlayBack pass to the next one.
        closeIndeterminateProgressDialog ();
        closeDeterminateProgressDialog   ();
        if (mRecording           != null &&
            mRecording.getSpectrogram () != null) {
            mRecording.getSpectrogram ().killRotate180Thread ();
        }
        // The activity slot is null, so the next onCreate finishes nothing on this path.
        return new AppState (null,
                             mRecording,
                             mPlayBack);
    }

    /**
     * Only RESULT_OK with extras whose PrefsChangedStatus contains refreshNeeded triggers any
     * work; any other result is ignored. The refresh first turns off the status-bar warning for
     * the rest of the process, then reapplies the fullscreen flags and rebuilds the layout.
     */
    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent extras) {
        super.onActivityResult (requestCode, resultCode, extras);
        String prefsChangedStatus;
        if (extras  != null) {
            switch (resultCode) {
                case Activity.RESULT_OK :
                    prefsChangedStatus  = extras.getStringExtra ("PrefsChangedStatus");
                    if (prefsChangedStatus != null                     &&
                        prefsChangedStatus.contains ("refreshNeeded")      ) {
                        mNeedToShowStatusBarBugWarning = false;
                        readPrefs            (true);
                        setupLayout          ();
                        initLayout           ();
                    }
                    break;
            }
        }
    }

    /**
     * Acquires the lock made in initLayout. When the keep-awake preference is off the lock is null
     * and this does nothing.
     */
    public void lockScreen () {
        if (mWakeLock != null) {
            if (!mWakeLock.isHeld ()) {
                mWakeLock.acquire ();
            }
        }
    }

    /**
     * Called from onPause and before initLayout replaces the lock, so a held lock is released
     * before its reference is dropped.
     */
    public void unlockScreen () {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld ()) {
                mWakeLock.release ();
            }
        }
    }

    /**
     * Performs the deferred external read: only while PAUSED, only for an external launch, and
     * only while the recording is still empty, so later view changes do not read the file again.
     * Any exception is swallowed. Unless one occurs, every PAUSED call then puts the view in
     * paused draw mode and generates any spectra not yet computed.
     */
    public void notifyOfViewChange () {
        mLogger.v     (1,
                       "notifyOfViewChange", " ");
        try {
            if (mState        == State.PAUSED) {
                if (mLaunchMethod == ACTIVITY_REQUEST_EXTERNAL_ENTRY    &&
                    mRecording.getRecordingLength () == 0         ) {
                    // A non-empty path takes precedence over the stream; an empty string counts as
                    // no path.
                    if (mExternalLaunchFilePath != null &&
                        mExternalLaunchFilePath.length () > 0) {
                        mLogger.v (0, "onCreate", "Reading file");
                        readFile (mExternalLaunchFilePath);
                    }
                    else {
                        mLogger.v (0, "onCreate", "Reading stream");
                        // Only a stream tagged wav is parsed. Any other stream leaves success
                        // false and shows the fatal error, whose OK button finishes the activity.
                        BufferedInputStream bis = new BufferedInputStream (mExternalLaunchInputStream);
                        boolean             success = false;
                        if ("wav".equals (mExternalLaunchInputStreamType)) {
                            success = Read.readStream (this,
                                                       bis            );
                        }
                        if (!success) {
                            showFatalError      ("File read failed.  Sorry");
                        }
                    }
                }
                mMainView.setNextDrawMode(MainView.NextDrawMode.PAUSED);
                // Runs even when nothing was read, so a recording adopted from an earlier instance
                // also gets any missing spectra computed.
                mRecording.generateRemainingSpectra (false);
            }
        }
        catch (Exception e) {}
        Logger.indent (-1);
    }

    public void invalidateView () {
        mMainView.invalidateCarefully ();
    }

    /**
     * Wires the freshly inflated layout. It attaches the six transport listeners, sets the
     * right-side-up button images, binds the MainView to this activity and the Recording in both
     * directions, and sizes the Recording's plotting buffer to the view's waveform width. It must
     * follow readPrefs, because the views it finds belong to the layout that readPrefs just set.
     * enableDisableUIWidgets, called later from initLayout, then picks the orientation-specific
     * images.
     */
    private void setupLayout () {
        ((ImageButton) findViewById (R.id.toggleRecordForever))   .setOnClickListener (mToggleRecordForeverListener);
        ((ImageButton) findViewById (R.id.toggleRecordToEnd))     .setOnClickListener (mToggleRecordToEndListener);
        ((ImageButton) findViewById (R.id.togglePlay))            .setOnClickListener (mTogglePlayListener);
        ((ImageButton) findViewById (R.id.toggleLoopedPlay))      .setOnClickListener (mToggleLoopedPlayListener);
        ((ImageButton) findViewById (R.id.rewind))                .setOnClickListener (mRewindListener);
        ((ImageButton) findViewById (R.id.options_menu))          .setOnClickListener (mOptionsMenuListener);
        if (PreferencesActivity.mCurrentlyRightSideUp) {
            ((ImageButton) findViewById (R.id.toggleRecordForever)).setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.record_off));
            ((ImageButton) findViewById (R.id.toggleRecordToEnd))  .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.record_stop_off));
            ((ImageButton) findViewById (R.id.togglePlay))         .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.play_off));
            ((ImageButton) findViewById (R.id.toggleLoopedPlay))   .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.looped_play_off));
            ((ImageButton) findViewById (R.id.rewind))             .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.rewind));
            ((ImageButton) findViewById (R.id.options_menu))       .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.options_menu));
        }
        else {
            ((ImageButton) findViewById    (R.id.toggleRecordForever)).setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.record_off));
            ((ImageButton) findViewById    (R.id.toggleRecordToEnd))  .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.record_stop_off));
            ((ImageButton) findViewById    (R.id.togglePlay))         .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.play_off));
            ((ImageButton) findViewById    (R.id.toggleLoopedPlay))   .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.looped_play_off));
            ((ImageButton) findViewById    (R.id.rewind))             .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.rewind));
            ((ImageButton) findViewById    (R.id.options_menu))       .setImageDrawable (mSelf.getResources ().getDrawable (R.drawable.options_menu));
        }

        // Fetched again on every rebuild, because each setContentView creates a new MainView.
        mMainView = (MainView) findViewById (R.id.mainView);
        mMainView.setOwner     (this);
        mMainView.setRecording (mRecording);
        mRecording.setMainView(mMainView);
        mMainView.setup        (false);
        mMainView.setNextDrawMode(MainView.NextDrawMode.PAUSED);
        // The buffer size follows the waveform width, so it is remade whenever the layout changes.
        mRecording.remakeBufferForPlotting(mMainView.getWaveformWidth());
        (findViewById (R.id.mainLayout)).requestLayout ();
        mMainView.eraseView ();
        mMainView.invalidateCarefully ();
    }

    /**
     * Resets per-layout runtime state. It replaces the wake lock according to the keep-awake and
     * brightness preferences, forces PAUSED, and sets the button states to match. The old lock is
     * released first so that the replaced lock is not left held.
     */
    private void initLayout () {
        mLogger.v (1,
                   "initLayout", " ");
        unlockScreen ();
        if (PreferencesActivity.mKeepScreenAwake != 0) {
            PowerManager pm = (PowerManager) getSystemService (POWER_SERVICE);
            if (PreferencesActivity.mKeepScreenBright != 0) {
                // The tag string only labels the lock. The lock is created unheld and acquired
                // later by lockScreen.
                mWakeLock = pm.newWakeLock (PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                                            "Tag");
            }
            else {
                mWakeLock = pm.newWakeLock (PowerManager.SCREEN_DIM_WAKE_LOCK,
                                            "Tag");
            }
        }
        else {
            mWakeLock = null;
        }

        // Every rebuild returns to PAUSED. onSensorChanged only flips while PAUSED, and onResume
        // follows onPause, which has already stopped recording and playback.
        mState = State.PAUSED;
        mLogger.v (0,
                   "initLayout", "paused");
        enableDisableUIWidgets ();

        ActivityManager                 activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo      memInfo         = new ActivityManager.MemoryInfo ();
        activityManager.getMemoryInfo   (memInfo);
        // Logged only. For example, availMem 250,000,000 logs 250000KB and 250MB, because it
        // divides by 1e3 and 1e6 rather than by powers of two.
        mLogger.v(0, "Memory Info 2", "availMem: " + memInfo.availMem + "B, " + Math.round (memInfo.availMem / 1e3f) + "KB, " + Math.round (memInfo.availMem / 1e6f) + "MB");
        mLogger.v(0, "Memory Info 2", "threshold/lowMemory: " + memInfo.threshold + "  " + memInfo.lowMemory);

        Logger.indent (-1);
    }

    /**
     * Maps mState to which of the six buttons are enabled and which image each shows, using the
     * upside-down image set when PreferencesActivity.mCurrentlyRightSideUp is false. While paused,
     * rewind and both play buttons need a non-empty recording. While recording or playing, only
     * the button that started the current state stays enabled, so it can stop that state, and the
     * options-menu button is disabled.
     */
    private void enableDisableUIWidgets () {
        mLogger.v (1,
                   "enableDisableUIWidgets", " ");

        // Set states of image buttons and toggle their enabledness
        if        (mState                                         == State.PAUSED          ) {
            // A missing Recording counts as empty, which disables rewind and both play buttons.
            boolean recordingEmpty;
            if        (mRecording                                     == null                  ) {
                recordingEmpty = true;
            }
            else {
                if        ( (mRecording.getRecordingLength ()             == 0)                    ) {
                    recordingEmpty = true;
                }
                else {
                    recordingEmpty = false;
                }
            }
            findViewById           (R.id.options_menu)        .setEnabled     (true);
            ((ImageButton) findViewById        (R.id.options_menu))       .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.options_menu
                                                                                              : R.drawable.options_menu_upsidedown));
            findViewById           (R.id.rewind)              .setEnabled (! recordingEmpty         );
            ((ImageButton) findViewById        (R.id.rewind))             .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.rewind
                                                                                              : R.drawable.rewind_upsidedown));
            findViewById           (R.id.toggleRecordForever).setEnabled (true                     );
            ((ImageButton) findViewById        (R.id.toggleRecordForever)).setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.record_off
                                                                                              : R.drawable.record_off_upsidedown));
            findViewById           (R.id.toggleRecordToEnd)   .setEnabled (true                     );
            ((ImageButton) findViewById        (R.id.toggleRecordToEnd))  .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.record_stop_off
                                                                                              : R.drawable.record_stop_off_upsidedown));
            findViewById           (R.id.togglePlay)          .setEnabled (! recordingEmpty         );
            ((ImageButton) findViewById        (R.id.togglePlay))         .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.play_off
                                                                                              : R.drawable.play_off_upsidedown));
            findViewById           (R.id.toggleLoopedPlay)    .setEnabled (! recordingEmpty         );
            ((ImageButton) findViewById        (R.id.toggleLoopedPlay))   .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.looped_play_off
                                                                                              : R.drawable.looped_play_off_upsidedown));
        }
        else if   (mState                                         == State.RECORDING_FOREVER      ||
                   mState                                         == State.RECORDING_TO_END         ) {
            findViewById           (R.id.options_menu)        .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.options_menu))       .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.options_menu_disabled
                                                                                              : R.drawable.options_menu_disabled_upsidedown));
            findViewById           (R.id.rewind)              .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.rewind))             .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.rewind_disabled
                                                                                              : R.drawable.rewind_disabled_upsidedown));
            // The active record button stays enabled with its off image. The listener that called
            // this method then swaps in the on image.
            if        (mState                                         == State.RECORDING_FOREVER      ) {
            findViewById           (R.id.toggleRecordForever)        .setEnabled (true);
            ((ImageButton) findViewById        (R.id.toggleRecordForever))       .setImageDrawable (
                                                                                         mSelf.getResources ()
                                                                                              .getDrawable
                                                                                                  (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                      ? R.drawable.record_off
                                                                                                      : R.drawable.record_off_upsidedown));
            findViewById           (R.id.toggleRecordToEnd)          .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.toggleRecordToEnd))         .setImageDrawable (
                                                                                         mSelf.getResources ()
                                                                                              .getDrawable
                                                                                                  (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                      ? R.drawable.record_stop_disabled
                                                                                                      : R.drawable.record_stop_disabled_upsidedown));
            }
            else         if        (mState                                         == State.RECORDING_TO_END         ) {
            findViewById           (R.id.toggleRecordForever)        .setEnabled (false);
            ((ImageButton) findViewById        (R.id.toggleRecordForever))       .setImageDrawable (
                                                                                         mSelf.getResources ()
                                                                                              .getDrawable
                                                                                                  (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                      ? R.drawable.record_disabled
                                                                                                      : R.drawable.record_disabled_upsidedown));
            findViewById           (R.id.toggleRecordToEnd)          .setEnabled     (true);
            ((ImageButton) findViewById        (R.id.toggleRecordToEnd))         .setImageDrawable (
                                                                                         mSelf.getResources ()
                                                                                              .getDrawable
                                                                                                  (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                      ? R.drawable.record_stop_off
                                                                                                      : R.drawable.record_stop_off_upsidedown));
            }
            findViewById           (R.id.togglePlay)          .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.togglePlay))         .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.play_disabled
                                                                                              : R.drawable.play_disabled_upsidedown));
            findViewById           (R.id.toggleLoopedPlay)    .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.toggleLoopedPlay))   .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.looped_play_disabled
                                                                                              : R.drawable.looped_play_disabled_upsidedown));
        }
        else if   (mState                                         == State.PLAYING                ||
                   mState                                         == State.PLAYING_LOOP             ) {
            findViewById           (R.id.options_menu)        .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.options_menu))       .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.options_menu_disabled
                                                                                              : R.drawable.options_menu_disabled_upsidedown));
            findViewById           (R.id.rewind)              .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.rewind))             .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.rewind_disabled
                                                                                              : R.drawable.rewind_disabled_upsidedown));
            findViewById           (R.id.toggleRecordForever).setEnabled     (false);
            ((ImageButton) findViewById        (R.id.toggleRecordForever)).setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.record_disabled
                                                                                              : R.drawable.record_disabled_upsidedown));
            findViewById           (R.id.toggleRecordToEnd)   .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.toggleRecordToEnd))  .setImageDrawable (
                                                                                 mSelf.getResources ()
                                                                                      .getDrawable
                                                                                          (PreferencesActivity.mCurrentlyRightSideUp
                                                                                              ? R.drawable.record_stop_disabled
                                                                                              : R.drawable.record_stop_disabled_upsidedown));
            // As with recording, the active play button is left with its off image here; the play
            // listener then replaces it with the pause image.
            if        (mState                                         == State.PLAYING               ) {
            findViewById           (R.id.togglePlay)             .setEnabled     (true);
            ((ImageButton) findViewById        (R.id.togglePlay))            .setImageDrawable (
                                                                                     mSelf.getResources ()
                                                                                          .getDrawable
                                                                                              (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                  ? R.drawable.play_off
                                                                                                  : R.drawable.play_off_upsidedown));
            findViewById           (R.id.toggleLoopedPlay)       .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.toggleLoopedPlay))      .setImageDrawable (
                                                                                     mSelf.getResources ()
                                                                                          .getDrawable
                                                                                              (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                  ? R.drawable.looped_play_disabled
                                                                                                  : R.drawable.looped_play_disabled_upsidedown));
            }
            else if   (mState                                         == State.PLAYING_LOOP          ) {
            findViewById           (R.id.togglePlay)             .setEnabled     (false);
            ((ImageButton) findViewById        (R.id.togglePlay))            .setImageDrawable (
                                                                                     mSelf.getResources ()
                                                                                          .getDrawable
                                                                                              (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                  ? R.drawable.play_disabled
                                                                                                  : R.drawable.play_disabled_upsidedown));
            findViewById           (R.id.toggleLoopedPlay)       .setEnabled     (true);
            ((ImageButton) findViewById        (R.id.toggleLoopedPlay))      .setImageDrawable (
                                                                                     mSelf.getResources ()
                                                                                          .getDrawable
                                                                                              (PreferencesActivity.mCurrentlyRightSideUp
                                                                                                  ? R.drawable.looped_play_off
                                                                                                  : R.drawable.looped_play_off_upsidedown));
            }
        }
        (findViewById (R.id.mainLayout)).requestLayout ();
        Logger.indent (-1);
    }

    /**
     * Queues the tip and posts one Runnable that shows the oldest queued tip in an OK dialog whose
     * button only sets RESULT_OK. Because the dialog is built inside runOnUiThread, worker threads
     * can call this too.
     */
    public void showTip (final String  msg) {
        mTipMsgs.add (msg);
        runOnUiThread (new Runnable () {
            public void run () {
                try{
                    // Shows the head of the queue rather than msg, so tips appear in call order.
                    // Any exception while building or showing the dialog is swallowed.
                    String  nextTip = mTipMsgs.remove (0);
                    if (nextTip != null) {
                        Dialog  dlog = new AlertDialog.Builder (mSelf)
                            .setPositiveButton ("OK",
                                                new DialogInterface.OnClickListener () {
                                public void onClick (DialogInterface dialog, int whichButton){
                                    setResult (RESULT_OK);
                                }
                            })
                                .setTitle ("Tip")
                                .setMessage (nextTip + "\n")
                                .create ();
                        if (dlog != null) {
                            dlog.show ();
                        }
                    }
                } catch (Exception e) {}
            }
        });
   }

    /**
     * Same queue-and-post pattern as showTip, titled Warning. It has its own queue, so warnings
     * and tips do not take each other's messages.
     */
    public void showWarning (final String  msg) {
        mWarningMsgs.add (msg);
        runOnUiThread (new Runnable () {
            public void run () {
                try{
                    String  nextWarning = mWarningMsgs.remove (0);
                    if (nextWarning != null) {
                        Dialog dlog =
                            new AlertDialog.Builder (mSelf)
                                .setPositiveButton ("OK",
                                    new DialogInterface.OnClickListener () {
                                        public void onClick (DialogInterface dialog, int whichButton){
                                            setResult (RESULT_OK);
                                        }
                                    })
                                .setTitle ("Warning")
                                .setMessage (nextWarning + "\n")
                                .create ();
                        if (dlog != null) {
                            dlog.show ();
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Same queue-and-post pattern, titled Error, with its own queue. The OK button only sets
     * RESULT_OK, so the activity keeps running.
     */
    public void showError (final String  msg) {
        mErrorMsgs.add (msg);
        runOnUiThread (new Runnable () {
            public void run () {
                try {
                    String  nextError = mErrorMsgs.remove (0);
                    if (nextError != null) {
                        Dialog dlog =
                            new AlertDialog.Builder (mSelf)
                                .setPositiveButton ("OK",
                                    new DialogInterface.OnClickListener () {
                                        public void onClick (DialogInterface dialog, int whichButton){
                                            setResult (RESULT_OK);
                                        }
                                    })
                                .setTitle ("Error")
                                .setMessage (nextError  + "\n")
                                .create ();
                        if (dlog != null) {
                            dlog.show ();
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Joins msg, a fixed request to send the written error log, and the exception's toString into
     * one text, then queues it like showError under the title Exception Error. The text is built
     * in mExceptionErrStr but added to the queue straight away, so the dialog shows this call's
     * text.
     */
    public void showExceptionError (final String    msg, Exception e) {
        mExceptionErrStr =
            msg + "\n\n"
            +
            "A small error log file has been written to " +
            "/sdcard/WildSpectra_files/" +
            ", which contains none of your personal data, except possibly your chosen " +
            "filename. If you would email this file to me (feel free to change your table's " +
            "filename in the log first) or at least email me the following message, I " +
            "would greatly appreciate it. Sorry.\n\n"
            +
            e.toString () + "\n";
        mExceptionErrorMsgs.add (mExceptionErrStr);
        runOnUiThread (new Runnable () {
            public void run () {
                try {
                    String  nextError = mExceptionErrorMsgs.remove (0);
                    if (nextError != null) {
                        Dialog dlog =
                            new AlertDialog.Builder (mSelf)
                                .setPositiveButton ("OK",
                                    new DialogInterface.OnClickListener () {
                                        public void onClick (DialogInterface dialog, int whichButton){
                                            setResult (RESULT_OK);
                                        }
                                    })
                                .setTitle ("Exception Error")
                                .setMessage (nextError + "\n")
                                .create ();
                        if (dlog != null) {
                            dlog.show ();
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Like showError, but pressing OK also finishes the activity. Dismissing the dialog any other
     * way leaves the activity running.
     */
    public void showFatalError (final String msg) {
        mFatalErrorMsgs.add (msg);
        runOnUiThread (new Runnable () {
            public void run () {
                try {
                    String  nextError = mFatalErrorMsgs.remove (0);
                    if (nextError != null) {
                        Dialog dlog =
                            new AlertDialog.Builder (mSelf)
                                .setPositiveButton ("OK",
                                    new DialogInterface.OnClickListener () {
                                        public void onClick (DialogInterface dialog, int whichButton){
                                            setResult (RESULT_OK);
                                            finish ();
                                        }
                                    })
                                .setTitle ("Error")
                                .setMessage (nextError  + "\n")
                                .create ();
                        if (dlog != null) {
                            dlog.show ();
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Combines showExceptionError's message text with showFatalError's OK button, which finishes
     * the activity, using a separate queue of its own.
     */
    public void showFatalExceptionError (final String msg, Exception e) {
        mExceptionErrStr =
            msg + "\n\n"
            +
            "A small error log file has been written to " +
            "/sdcard/WildSpectra_files/" +
            ", which contains none of your personal data, except possibly your chosen " +
            "filename. If you would email this file to me (feel free to change your table's " +
            "filename in the log first) or at least email me the following message, I " +
            "would greatly appreciate it. Sorry.\n\n"
            +
            e.toString () + "\n";
                mFatalExceptionErrorMsgs.add (mExceptionErrStr);
                runOnUiThread (new Runnable () {
                    public void run () {
                        try {
                            String  nextError = mFatalExceptionErrorMsgs.remove (0);
                            if (nextError != null) {
                                Dialog dlog =
                                    new AlertDialog.Builder (mSelf)
                                        .setPositiveButton ("OK",
                                            new DialogInterface.OnClickListener () {
                                                public void onClick (DialogInterface dialog, int whichButton){
                                                    setResult (RESULT_OK);
                                                    finish ();
                                                }
                                            })
                                        .setTitle ("Exception Error")
                                        .setMessage (nextError  + "\n")
                                        .create ();
                                if (dlog != null) {
                                    dlog.show ();
                                }
                            }
                        } catch (Exception e) {}
                    }
                });
    }

    /**
     * Posts a short or long toast and can be called from any thread. The text passes through
     * mToastMsg, which the Runnable reads when it runs. A failure to post is logged at a new level
     * that is closed straight away.
     */
    public void showToast (final String msg, boolean longDuration) {
        mToastMsg = msg;
        try {
            if (!longDuration) {
                runOnUiThread (new Runnable () {
                    public void run () {
                        Toast.makeText (mSelf, mToastMsg, Toast.LENGTH_SHORT).show ();
                    }
                });
            }
            else {
                runOnUiThread (new Runnable () {
                    public void run () {
                        Toast.makeText (mSelf, mToastMsg, Toast.LENGTH_LONG).show ();
                    }
                });
            }
        } catch (Exception e) {
            mLogger.v (1, "showToast", e.getMessage ());
            Logger.indent (-1);
        }
    }

    /**
     * Sets the message, then asks the UI thread to show the dialog. With wait true it spins until
     * onPrepareDialog on the UI thread has stored the dialog, then sleeps one second. That loop
     * can only end when the caller is on another thread. With wait false it returns at once and
     * the dialog appears later.
     */
    public void showIndeterminateProgressDialog (String msg, boolean wait) {
        mProgressDialogMsg = msg;
        showDialogOnMainThread (DLOG_INDETERMINATE_PROGRESS_ID);
        if (wait) {
            // Ends when onPrepareDialog assigns mIndeterminateProgressDialog on the UI thread.
            while (mIndeterminateProgressDialog == null) {}
            try {
                Thread.sleep (1000);
            } catch (Exception e) {}
        }
    }

    /**
     * Always waits, spinning until onPrepareDialog stores the dialog, so that the set* calls that
     * follow find it non-null. Like the waiting form above, it relies on being called from a
     * thread other than the UI thread.
     */
    public void showDeterminateProgressDialog (String msg) {
        mProgressDialogMsg = msg;
        showDialogOnMainThread (DLOG_DETERMINATE_PROGRESS_ID);
        while (mDeterminateProgressDialog == null) {}
    }

    /**
     * Stores the title and applies it on the UI thread. The title is skipped if no determinate
     * dialog exists by the time the Runnable runs.
     */
    public void setDeterminateProgressDialogTitle (String title) {
        mProgressDialogTitle = title;
        runOnUiThread (new Runnable () {
            public void run () {
                if (mDeterminateProgressDialog != null) {
                    ((ProgressDialog) mDeterminateProgressDialog).setTitle   (mProgressDialogTitle);
                }
            }
        });
    }

    /**
     * Unlike the title setter, this does nothing at all while no dialog exists, and it checks
     * again on the UI thread because a close may run in between.
     */
    public void setIndeterminateProgressDialogMsg (String msg) {
        if (mIndeterminateProgressDialog != null) {
            mProgressDialogMsg = msg;
            runOnUiThread (new Runnable () {
                public void run () {
                    if (mIndeterminateProgressDialog != null) {
                        ((ProgressDialog) mIndeterminateProgressDialog).setMessage (mProgressDialogMsg);
                    }
                }
            });
        }
    }

    public void setDeterminateProgressDialogMsg (String msg) {
        if (mDeterminateProgressDialog != null) {
            mProgressDialogMsg = msg;
            runOnUiThread (new Runnable () {
                public void run () {
                    if (mDeterminateProgressDialog != null) {
                        ((ProgressDialog) mDeterminateProgressDialog).setMessage (mProgressDialogMsg);
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread rather than being posted, and is ignored while no determinate
     * dialog exists.
     */
    public void setDeterminateProgressDialogMax (int max) {
        if (mDeterminateProgressDialog != null) {
            ((ProgressDialog) mDeterminateProgressDialog).setMax            (max);
        }
    }

    /**
     * Clamps to the current maximum. For example, with max 100 a progress of 130 is shown as 100.
     */
    public void setDeterminateProgressDialogProgress (int progress) {
        if (mDeterminateProgressDialog != null) {
            int     max = ((ProgressDialog) mDeterminateProgressDialog).getMax ();
            progress    = progress > max ? max : progress;
            ((ProgressDialog) mDeterminateProgressDialog).setProgress       (progress);
        }
    }

    public void setDeterminateProgressDialogSecondaryProgress (int progress) {
        if (mDeterminateProgressDialog != null) {
            int     max = ((ProgressDialog) mDeterminateProgressDialog).getMax ();
            progress    = progress > max ? max : progress;
            ((ProgressDialog) mDeterminateProgressDialog).setSecondaryProgress (progress);
        }
    }

    /**
     * Posts the dismissal. dismissDialog throws when this id was never shown, and the catch
     * ignores that, so callers may close without knowing whether the dialog is open. The fields
     * are nulled either way, and those are what the set* methods and the spin loops test.
     */
    public void closeIndeterminateProgressDialog () {
        runOnUiThread (new Runnable () {
            public void run () {
                try{
                    dismissDialog (DLOG_INDETERMINATE_PROGRESS_ID);
                } catch (Exception e) {}
                mActiveDialog              = null;
                mIndeterminateProgressDialog = null;
            }
        });
    }

    /**
     * Same pattern for the determinate dialog, with extra logging of the calling thread.
     */
    public void closeDeterminateProgressDialog () {
        mLogger.v (1, "SSA : closeDeterminateProgressDialog", Thread.currentThread ().toString ());
        runOnUiThread (new Runnable () {
            public void run () {
                mLogger.v (0, "SSA : closeDeterminateProgressDialog", "run");
                try {
                    dismissDialog (DLOG_DETERMINATE_PROGRESS_ID);
                } catch (Exception e) {}
                mActiveDialog            = null;
                mDeterminateProgressDialog = null;
            }
        });
        Logger.indent (-1);
    }

    /**
     * Lets worker threads request a managed dialog. The id passes through mShowDialogId, which the
     * Runnable reads when it runs on the UI thread.
     */
    protected  void     showDialogOnMainThread (int dlogId) {
        mShowDialogId   = dlogId;
        runOnUiThread (new Runnable () {
            public void run () {
                showDialog     (mShowDialogId);
            }
        });
    }

    /**
     * Builds each managed dialog once per id. The platform keeps it and later shows reuse it, so
     * everything that depends on current data is set in onPrepareDialog. Only the two progress
     * dialogs and the two version-history dialogs report a cancel to onCancel. The welcome dialogs
     * cannot be cancelled, so their OK button is the only way out.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog              dlog    = null;
        switch    (id) {
            case DLOG_INDETERMINATE_PROGRESS_ID :
                dlog = new ProgressDialog (this);
                ((ProgressDialog) dlog).setIndeterminate  (true);
                dlog.setOnCancelListener  (this);
                break;
            case DLOG_DETERMINATE_PROGRESS_ID :
                dlog = new ProgressDialog (this);
                ((ProgressDialog) dlog).setIndeterminate  (false);
                ((ProgressDialog) dlog).setProgressStyle  (ProgressDialog.STYLE_HORIZONTAL);
                dlog.setOnCancelListener  (this);
                dlog.setTitle             ("Progress");
                break;
            case DLOG_NEW_INSTALLATION_ID :
                dlog  = new Dialog (this);
                dlog.setCancelable           (false);
                dlog.setCanceledOnTouchOutside (false);
                dlog.setTitle ("Welcome");
                break;
            case DLOG_UPGRADE_ID :
                dlog  = new Dialog (this);
                dlog.setCancelable           (false);
                dlog.setCanceledOnTouchOutside (false);
                dlog.setTitle ("Welcome");
                break;
            case DLOG_OPEN_ID             :
                dlog = new Dialog (this);
                dlog.setTitle     ("Open...");
                break;
            case DLOG_SAVE_ALL_ID         :
                dlog = new Dialog (this);
                dlog.setTitle     ("Save All...");
                break;
            case DLOG_SAVE_SELECTION_ID   :
                dlog = new Dialog (this);
                dlog.setTitle     ("Save Selection...");
                break;
            case DLOG_SAVE_PNG_ALL_ID         :
                dlog = new Dialog (this);
                dlog.setTitle     ("Save PNG All...");
                break;
            case DLOG_SAVE_PNG_SELECTION_ID   :
                dlog = new Dialog (this);
                dlog.setTitle     ("Save PNG Selection...");
                break;
            case DLOG_PLAYBACK_SETTINGS_ID:
                dlog = new Dialog (this);
                dlog.setTitle     ("Playback Settings...");
                break;
            case DLOG_OPERATIONS_ID:
                dlog = new Dialog (this);
                dlog.setTitle     ("Operations...");
                break;
            case DLOG_EXTRAS_ID:
                dlog = new Dialog (this);
                dlog.setTitle     ("Extras...");
                break;
            case DLOG_VERSION_HISTORY_ID:
                dlog = new Dialog (this);
                dlog.setOnCancelListener (this);
                dlog.setTitle     ("Version History...");
                break;
            case DLOG_VERSION_HISTORY_SECTION_ID:
                dlog = new Dialog (this);
                dlog.setOnCancelListener (this);
                dlog.setTitle     ("Version History...");
                break;
            case DLOG_OPERATIONS_SET_GAIN_ID:
                dlog = new Dialog (this);
                dlog.setTitle     ("Set Gain...");
                break;
            case DLOG_OPERATIONS_AMPLIFY_ID:
                dlog = new Dialog (this);
                dlog.setTitle     ("(De)Amplify...");
                break;
        }
        return dlog;
    }

    /**
     * Runs before every show and fills the dialog for id from current state, storing id in
     * mDialogMode in each case. The progress cases also publish the dialog in the field that the
     * show and set* methods wait on.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        switch (id) {
            case DLOG_INDETERMINATE_PROGRESS_ID :
                // This assignment is what ends the wait loop in showIndeterminateProgressDialog.
                mIndeterminateProgressDialog = dialog;
                ((ProgressDialog)   dialog).setIndeterminate (true);
                ((ProgressDialog)   dialog).setMessage       (mProgressDialogMsg);
                mDialogMode = id;
                break;
            case DLOG_DETERMINATE_PROGRESS_ID :
                // Every show restarts at 0 of 100 with the stored message as both title and text.
                // Callers that need another range call setDeterminateProgressDialogMax afterwards.
                mDeterminateProgressDialog = dialog;
                ((ProgressDialog)   dialog).setIndeterminate (false);
                ((ProgressDialog)   dialog).setMax           (100);
                ((ProgressDialog)   dialog).setProgress      (0);
                ((ProgressDialog)   dialog).setSecondaryProgress
                                                             (0);
                ((ProgressDialog)   dialog).setTitle         (mProgressDialogMsg);
                ((ProgressDialog)   dialog).setMessage       (mProgressDialogMsg);
                mDialogMode = id;
                break;
            case DLOG_NEW_INSTALLATION_ID      : {
                mDialogMode = id;
                dialog.setContentView        (R.layout.text_dlog_with_button);
                TextView    v                  = (TextView) dialog.findViewById (R.id.text);
                v.setText (R.string.newInstallationWelcome);
                Button      button             = (Button)   dialog.findViewById (R.id.OK  );
                button.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        // Writes the version flag file before dismissing, so showFirstTimeDialog
                        // does not show a welcome again for this version.
                        writeFirstTimeThisVersionFlagFilename ();
                        dismissDialog (DLOG_NEW_INSTALLATION_ID);
                    }
                });
                break;
            }
            case DLOG_UPGRADE_ID      : {
                mDialogMode = id;
                dialog.setContentView        (R.layout.text_dlog_with_button);
                TextView    v                  = (TextView) dialog.findViewById (R.id.text);
                v.setText (R.string.upgradeWelcome);
                Button      button             = (Button)   dialog.findViewById (R.id.OK  );
                button.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        writeFirstTimeThisVersionFlagFilename ();
                        dismissDialog (DLOG_UPGRADE_ID);
                        // After an upgrade welcome, the dB-view tip is also offered.
                        mTipsManager.showTip (TipsManager.TIP_DB_VIEW, false);
                    }
                });
                break;
            }
            // Lists the non-hidden files with a wav extension in the public folder, sorted with
            // Read.FileNameComparator. A missing folder or a null listing gives an empty list.
            case DLOG_OPEN_ID : {
                File[] allFiles =new File[0];
                File  dir       = new File (Read.mPublicPath);
                if (dir.exists ()) {
                    allFiles = dir.listFiles ();
                    if (allFiles == null) {
                        allFiles = new File[0];
                    }
                    // Sorting happens before filtering, so the kept names stay in comparator
                    // order.
                    Arrays.sort (allFiles, new Read.FileNameComparator ());
                }
                List<String>    readableFiles = new ArrayList<String> ();
                for (File thisFile : allFiles) {
                    String  filename = thisFile.getName      ();
                    String  extension= Read.getExtension (filename);
                    // A name starting with a dot counts as hidden and is skipped, for example
                    // .x.wav.
                    if (filename.length () > 0      &&
                        filename.charAt (0)      != '.' &&
                        extension.equals ("wav")) {
                        readableFiles.add (filename);
                    }
                }
                List<Map<String, String>> list = new ArrayList<Map<String, String>> ();
                for (String   s: readableFiles) {
                    Map<String, String> row =
                        new HashMap<String, String> ();
                    row.put ("FileName", s);
                    list.add (row);
                }
                String[]    from = { "FileName" };
                int[]       to   = { R.id.text1  };

                // A new ListView is built on each show, so the listing reflects files added since
                // the previous one. This activity handles its clicks in onItemClick under
                // DLOG_OPEN_ID.
                ListView    listView = new ListView (this);
                SimpleAdapter
                            listAdapter =
                                new SimpleAdapter (this,
                                                   list,
                                                   R.layout.list_row,
                                                   from,
                                                   to);
                listView                  .setAdapter (listAdapter);
                listView                  .setOnItemClickListener (this);
                dialog                    .setContentView (listView);
                mDialogMode = id;
                break;
            }
            // The four save dialogs share one layout and differ only in the default name and in
            // what their Save button calls.
            case DLOG_SAVE_ALL_ID        :
            case DLOG_SAVE_SELECTION_ID  :
            case DLOG_SAVE_PNG_ALL_ID        :
            case DLOG_SAVE_PNG_SELECTION_ID  : {
                mActiveDialog = dialog;
                dialog.setContentView        (R.layout.save);
                final EditText    editText = (EditText) dialog.findViewById (R.id.filename);
                // The default name is Untitled.wav or Untitled.png, selected in full so that
                // typing replaces it.
                String  defaultFilename = "Untitled";
                if (id == DLOG_SAVE_ALL_ID              ||
                    id == DLOG_SAVE_SELECTION_ID          ) {
                    defaultFilename += ".wav";
                }
                if (id == DLOG_SAVE_PNG_ALL_ID          ||
                    id == DLOG_SAVE_PNG_SELECTION_ID         ) {
                    defaultFilename += ".png";
                }
                editText.setText (defaultFilename);
                editText.setSelection (0, defaultFilename.length ());
                Button      button1   = (Button)   dialog.findViewById (R.id.Cancel);
                button1.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        dismissDialog (mDialogMode);
                        mActiveDialog = null;
                    }
                });
                Button      button2             = (Button)   dialog.findViewById (R.id.Save  );
                if        (id == DLOG_SAVE_ALL_ID              ) {
                    button2.setOnClickListener (new View.OnClickListener () {
                        public void onClick (View v) {
                            // The name is read from mActiveDialog at click time rather than
                            // captured here, and the dialog is dismissed before the save starts.
                            EditText et = (EditText) mActiveDialog.findViewById (R.id.filename);
                            String filename = et.getText ().toString ();
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            saveFile  (filename, /* saveAll = */ true, /* savingAppState = */ false, /* showProgressDialog = */ true);
                        }
                    });
                }
                else if   (id == DLOG_SAVE_SELECTION_ID          ) {
                    button2.setOnClickListener (new View.OnClickListener () {
                        public void onClick (View v) {
                            EditText et = (EditText) mActiveDialog.findViewById (R.id.filename);
                            String filename = et.getText ().toString ();
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            saveFile  (filename, /* saveAll = */ false, /* savingAppState = */ false, /* showProgressDialog = */ true);
                        }
                    });
                }
                else if   (id == DLOG_SAVE_PNG_ALL_ID              ) {
                    button2.setOnClickListener (new View.OnClickListener () {
                        public void onClick (View v) {
                            EditText et = (EditText) mActiveDialog.findViewById (R.id.filename);
                            String filename = et.getText ().toString ();
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            savePNG   (filename, /* saveAll = */ true);
                        }
                    });
                }
                else if   (id == DLOG_SAVE_PNG_SELECTION_ID          ) {
                    button2.setOnClickListener (new View.OnClickListener () {
                        public void onClick (View v) {
                            EditText et = (EditText) mActiveDialog.findViewById (R.id.filename);
                            String filename = et.getText ().toString ();
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            savePNG   (filename, /* saveAll = */ false);
                        }
                    });
                }
                mDialogMode = id;
                break;
            }
            // Two seek bars map to playback settings with fixed steps: amplification in quarters,
            // shown as 25% per step, and the sampling-rate scalar in tenths, shown as 10% per
            // step. For example, amplification 1.5 gives progress 6 and shows 150%. Changes reach
            // the PlayBack only when OK is pressed; Cancel discards them.
            case DLOG_PLAYBACK_SETTINGS_ID        : {
                mActiveDialog = dialog;
                dialog.setContentView (R.layout.playback_settings);
                SeekBar         seekBar = (SeekBar) dialog.findViewById (R.id.amplification);
                int             progress = Math.round (mPlayBack.getSettings ().amplification * 4);
                seekBar.setProgress (progress);
                TextView        seekBarDesc2 = (TextView) mActiveDialog.findViewById (R.id.amplificationDesc2);
                seekBarDesc2.setText (Integer.toString (progress * 25) + "%");
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView seekBarDesc2 = (TextView) mActiveDialog.findViewById (R.id.amplificationDesc2);
                        seekBarDesc2.setText (Integer.toString (seekBar.getProgress () * 25) + "%");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                seekBar = (SeekBar) dialog.findViewById (R.id.samplingRate);
                progress = Math.round (mPlayBack.getSettings ().samplingRateScalar * 10);
                seekBar.setProgress (progress);
                seekBarDesc2 = (TextView) mActiveDialog.findViewById (R.id.samplingRateDesc2);
                seekBarDesc2.setText (Integer.toString (progress * 10) + "%");
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView seekBarDesc2 = (TextView) mActiveDialog.findViewById (R.id.samplingRateDesc2);
                        seekBarDesc2.setText (Integer.toString (seekBar.getProgress () * 10) + "%");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Reset sets progress 4 and 10, which is amplification 1.0 and scalar 1.0, shown
                // as 100% each. The onProgressChanged listeners update the labels.
                Button          button = (Button) dialog.findViewById (R.id.Reset);
                button.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        ((SeekBar) mActiveDialog.findViewById (R.id.amplification)).setProgress (4 );
                        ((SeekBar) mActiveDialog.findViewById (R.id.samplingRate)) .setProgress (10);
                    }
                });
                button = (Button) dialog.findViewById (R.id.OK);
                button.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        SeekBar seekBar = (SeekBar) mActiveDialog.findViewById (R.id.amplification);
                        int     progress = seekBar.getProgress ();
                        // Converts back by the same factors. For example, progress 6 becomes 1.5,
                        // and 7 on the rate bar becomes 0.7.
                        mPlayBack.getSettings ().setAmplification (progress / 4f);
                        seekBar = (SeekBar) mActiveDialog.findViewById (R.id.samplingRate);
                        progress = seekBar.getProgress ();
                        mPlayBack.getSettings ().setSamplingRateScalar (progress / 10f);
                        dismissDialog (mDialogMode);
                        mActiveDialog = null;
                    }
                });
                button = (Button) dialog.findViewById (R.id.Cancel);
                button.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        dismissDialog (mDialogMode);
                        mActiveDialog = null;
                    }
                });
                mDialogMode = id;
                break;
            }
            // Shows the operation names for the current spectrum type, with the Repeat Last
            // Operation row replaced by the description of the last operation. onItemClick passes
            // the clicked row's position straight to performOperation, so positions follow the
            // order of the chosen name array.
            case DLOG_OPERATIONS_ID : {
                List<Map<String, String>> opList = new ArrayList<Map<String, String>> ();
                String[]      opNames;
                // Spectrum types 2 and 5 are the dB spectra
                if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                           PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                    opNames     = Recording.mOperationNamesAmpPower;
                }
                else {
                    opNames     = Recording.mOperationNamesdB;
                }
                for (String   s: opNames) {
                    if (s.equals ("Repeat Last Operation")) {
                        s = mRecording.getLastOpDesc ();
                    }
                    Map<String, String> row =
                        new HashMap<String, String> ();
                    row.put ("Operation", s);
                    opList.add (row);
                }
                String[] opFrom = { "Operation" };
                int[]    opTo   = { R.id.text1 };


                ListView        operationsListView =  new ListView (this);
                SimpleAdapter
                                opListAdapter =
                                    new SimpleAdapter (this,
                                                       opList,
                                                       R.layout.list_row,
                                                       opFrom,
                                                       opTo);
                operationsListView        .setAdapter (opListAdapter);
                operationsListView        .setOnItemClickListener (this);
                dialog                    .setContentView (operationsListView);
                mDialogMode = id;
                break;
            }
            // Rows come from mExtraMenuOptions in order, and their clicks are handled under
            // DLOG_EXTRAS_ID in onItemClick.
            case DLOG_EXTRAS_ID : {
                List<Map<String, String>> extraList = new ArrayList<Map<String, String>> ();
                for (String   s: mExtraMenuOptions) {
                    Map<String, String> row =
                        new HashMap<String, String> ();
                    row.put ("ExtraMenuOption", s);
                    extraList.add (row);
                }
                String[] extraFrom = { "ExtraMenuOption" };
                int[]    extraTo   = { R.id.text1 };

                ListView extraMenuOptionListView =  new ListView (this);
                SimpleAdapter
                         extraListAdapter =
                             new SimpleAdapter (this,
                                                extraList,
                                                R.layout.list_row,
                                                extraFrom,
                                                extraTo);
                extraMenuOptionListView        .setAdapter (extraListAdapter);
                extraMenuOptionListView        .setOnItemClickListener (this);
                dialog                    .setContentView (extraMenuOptionListView);
                mDialogMode = id;
                break;
            }
            // One row per entry of mVersionHistorySections. A click stores the title and opens the
            // section dialog.
            case DLOG_VERSION_HISTORY_ID : {
                List<Map<String, String>> versionHistoryList = new ArrayList<Map<String, String>> ();
                for (String   s: mVersionHistorySections) {
                    Map<String, String> row =
                        new HashMap<String, String> ();
                    row.put ("VersionHistorySection", s);
                    versionHistoryList.add (row);
                }
                String[] versionHistoryFrom = { "VersionHistorySection" };
                int[]    versionHistoryTo   = { R.id.text1 };

                ListView versionHistorySectionListView =  new ListView (this);
                SimpleAdapter
                         versionHistoryListAdapter =
                             new SimpleAdapter (this,
                                                versionHistoryList,
                                                R.layout.list_row,
                                                versionHistoryFrom,
                                                versionHistoryTo);
                versionHistorySectionListView        .setAdapter (versionHistoryListAdapter);
                versionHistorySectionListView        .setOnItemClickListener (this);
                dialog                    .setContentView (versionHistorySectionListView);
                mDialogMode = id;
                break;
            }
            // The title and text come from mVersionHistorySection, which onItemClick sets before
            // showing this dialog.
            case DLOG_VERSION_HISTORY_SECTION_ID: {
                mDialogMode = id;
                dialog.setContentView (R.layout.text_dlog);
                dialog.setTitle        (mVersionHistorySection);
                TextView v             = (TextView) dialog.findViewById (R.id.text);
                v.setText              (getVersionHistorySectionResourceName (mVersionHistorySection));
                break;
            }
            // Works in two modes chosen by the spectrum type. For amplitude or power spectra the
            // bar picks a gain level from 1 to 31, stored as progress equal to level minus 1. For
            // dB spectra it picks a maximum dB in steps of 5, offset by 1 when mMaxMaxDB is 96 and
            // by 3 otherwise, which gives 1 to 96 over 20 steps or 3 to 48 over 10 steps.
            case DLOG_OPERATIONS_SET_GAIN_ID: {
                mActiveDialog = dialog;
                mActiveDialog.setContentView (R.layout.operation_set_gain);
                if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                           PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                    mActiveDialog.setTitle ("Set Gain...");
                }
                else {
                    mActiveDialog.setTitle ("Set Max dB...");
                }
                TextView v2 = (TextView) mActiveDialog.findViewById (R.id.gainDesc);
                if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                           PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                    v2.setText  ("Gain:");
                }
                else {
                    v2.setText  ("Max dB:");
                }
                SeekBar      seekBar2 = (SeekBar) mActiveDialog.findViewById (R.id.gain);
                if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                           PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                    int                 gainLevel = Spectrogram.invGainToGainLevel (PreferencesActivity.mInvGain);
                    seekBar2.setMax (30);
                    seekBar2.setProgress (gainLevel - 1);
                    v2  = (TextView) mActiveDialog.findViewById (R.id.gainDesc2);
                    v2.setText  (Integer.toString (gainLevel));
                }
                else {
                    int                 maxDB         = PreferencesActivity.mMaxDB;
                    seekBar2.setMax (PreferencesActivity.mMaxMaxDB == 96 ? 19 : 9);
                    // For example, mMaxMaxDB 96 and mMaxDB 61 give progress (61 - 1) / 5 = 12,
                    // which maps back to 12 * 5 + 1 = 61. A value between grid points rounds down
                    // to the step below.
                    seekBar2.setProgress ((maxDB - (PreferencesActivity.mMaxMaxDB == 96 ? 1 : 3)) / 5);
                    v2 = (TextView) mActiveDialog.findViewById (R.id.gainDesc2);
                    v2.setText (Integer.toString (maxDB));
                }
                seekBar2.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView v2 =  (TextView) mActiveDialog.findViewById (R.id.gainDesc2);
                        if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                                   PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                            v2.setText (Integer.toString (progress + 1));
                        }
                        else {
                            v2.setText (Integer.toString (progress * 5 + (PreferencesActivity.mMaxMaxDB == 96 ? 1 : 3)));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                Button      button2 = (Button) mActiveDialog.findViewById (R.id.OK);
                button2.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        SeekBar seekBar2 = (SeekBar) mActiveDialog.findViewById (R.id.gain);
                        int     newInvGainOrMaxDB;
                        int     progress = seekBar2.getProgress ();
                        if        (PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_DB &&
                                   PreferencesActivity.mSpectrumType != Recording.SPECTRUM_TYPE_OCTAVE_BANDS_DB) {
                            // The gain level is converted back to the stored inverse gain, while
                            // the dB value is passed as it is; performOperationSetGainOrMaxDB
                            // accepts either.
                            newInvGainOrMaxDB = Spectrogram.gainLevelToInvGain (progress + 1);
                        }
                        else {
                            newInvGainOrMaxDB = progress * 5 + (PreferencesActivity.mMaxMaxDB == 96 ? 1 : 3);
                        }
                        try {
                            mRecording.performOperationSetGainOrMaxDB (newInvGainOrMaxDB);
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                        } catch (Exception e) {
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            showError ("The text you entered could not be converted to a number.");
                        }
                    }
                });
                Button      button1 = (Button) mActiveDialog.findViewById (R.id.Cancel);
                button1.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        dismissDialog (mDialogMode);
                        mActiveDialog = null;
                    }
                });
                mDialogMode = id;
                break;
            }
            // Takes a percentage as text, prefilled from the last amplification factor times 100,
            // and passes percent / 100 to performOperationAmplify. For example, a last factor of
            // 2.0 prefills 200, while 1.25 prefills 125.0 because the fractional branch prints a
            // double.
            case DLOG_OPERATIONS_AMPLIFY_ID: {
                mActiveDialog =  dialog;
                mActiveDialog.setContentView (R.layout.operation_amplify);
                EditText et = (EditText) mActiveDialog.findViewById (R.id.amplification);
                et.setInputType (InputType.TYPE_CLASS_NUMBER |
                                 InputType.TYPE_NUMBER_FLAG_DECIMAL);
                double  ampLastVal = mRecording.getOpAmplifyLastVal ();
                if ((int) ampLastVal == ampLastVal) {
                    et.setText (Integer.toString ((int) ampLastVal * 100));
                }
                else {
                    et.setText (Double.toString (100 * ampLastVal));
                }
                Button      button2 = (Button) mActiveDialog.findViewById (R.id.OK);
                button2.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        EditText      _et       = (EditText) mActiveDialog.findViewById (R.id.amplification);
                        String        ampStr   = _et.getText ().toString ();
                        double        ampPercent;
                        try {
                            // Non-numeric text makes parseDouble throw, which closes the dialog
                            // and shows the error.
                            ampPercent = Double.parseDouble (ampStr);
                            mRecording.performOperationAmplify (ampPercent / 100);
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                        } catch (Exception e) {
                            dismissDialog (mDialogMode);
                            mActiveDialog = null;
                            showError     ("The text you entered could not be converted to a number.");
                        }
                    }
                });
                Button      button1 = (Button) mActiveDialog.findViewById (R.id.Cancel);
                button1.setOnClickListener (new View.OnClickListener () {
                    public void onClick (View v) {
                        dismissDialog (mDialogMode);
                        mActiveDialog = null;
                    }
                });
                mDialogMode = id;
                break;
            }
        }
    }

    /**
     * Decides by mDialogMode, not by the dialog passed in. Cancelling either progress dialog
     * raises both cancellation flags, which the running operation can read through
     * getFatalOperationCancelation. Cancelling a version-history section returns to the section
     * list, and cancelling that list returns to Extras.
     */
    @Override
    public void onCancel (DialogInterface dialog) {
        switch (mDialogMode) {
            case DLOG_INDETERMINATE_PROGRESS_ID   :
            case DLOG_DETERMINATE_PROGRESS_ID     :
                mFatalOperationCancelationPermanent = true;
                mFatalOperationCancelation          = true;
                break;
            case DLOG_VERSION_HISTORY_SECTION_ID:
                showDialog (DLOG_VERSION_HISTORY_ID);
                break;
            case DLOG_VERSION_HISTORY_ID:
                showDialog (DLOG_EXTRAS_ID);
                break;
        }
    }

    /**
     * Shared by every list dialog, so mDialogMode, set when that dialog was prepared, tells which
     * list was clicked. Each branch dismisses its dialog before acting on the choice.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        switch (mDialogMode) {
            case DLOG_OPEN_ID:
                ListView        lv = (ListView) parent;
                SimpleAdapter   sa = (SimpleAdapter) lv.getAdapter ();
                String          filename =
                                     ((Map<String, String>) sa.getItem (position)).get ("FileName");
                dismissDialog (DLOG_OPEN_ID);
                mActiveDialog = null;
                readFile (Read.mPublicPath + filename);
                break;
            case DLOG_OPERATIONS_ID:
                dismissDialog (DLOG_OPERATIONS_ID);
                mActiveDialog = null;
                // The position is the index into the operation name array that was shown.
                mRecording.performOperation  (position);
                break;
            case DLOG_EXTRAS_ID:
                lv = (ListView) parent;
                sa = (SimpleAdapter) lv.getAdapter ();
                String  extraMenuOption = ((Map<String, String>) sa.getItem (position)).get ("ExtraMenuOption");
                dismissDialog (DLOG_EXTRAS_ID);
                mActiveDialog = null;
                // These labels must match mExtraMenuOptions exactly; a row with no matching branch
                // just closes the dialog.
                if        (extraMenuOption.equals ("Tutorial")) {
                    Intent  i = new Intent (this, TutorialActivity.class);
                    startActivityForResult (i, ACTIVITY_REQUEST_CREATE);
                }
                else if   (extraMenuOption.equals ("FFT Tests")) {
                    Intent  i = new Intent (this, FFTTestActivity.class);
                    startActivityForResult (i, ACTIVITY_REQUEST_CREATE);
                }
                else if   (extraMenuOption.equals ("About WildSpectra Mobile")) {
                    mMainView.showSplashScreen ();
                }
                else if   (extraMenuOption.equals ("Version History")) {
                    showDialog (DLOG_VERSION_HISTORY_ID);
                }
                else if   (extraMenuOption.equals ("New User Welcome")) {
                    showDialog (DLOG_NEW_INSTALLATION_ID);
                }
                else if   (extraMenuOption.equals ("Upgrade Welcome")) {
                    showDialog (DLOG_UPGRADE_ID);
                }
                break;
            case DLOG_VERSION_HISTORY_ID:
                lv = (ListView) parent;
                sa = (SimpleAdapter) lv.getAdapter ();
                // Stored before showDialog, because onPrepareDialog reads it to pick the section
                // title and text.
                mVersionHistorySection =
                               ((Map<String, String>) sa.getItem (position)).get ("VersionHistorySection");
                dismissDialog (DLOG_VERSION_HISTORY_ID);
                mActiveDialog = null;
                showDialog (DLOG_VERSION_HISTORY_SECTION_ID);
                break;
        }
    }

    public void onNothingSelected (AdapterView<?> parent) {
    }

    /** Callback for AudioRecord */
    @Override
    public void onMarkerReached (AudioRecord recorder) {
    }

    /** Callback for AudioRecord */
    @Override
    public void onPeriodicNotification (AudioRecord recorder) {
    }

    public boolean getFatalOperationCancelation () {
        return mFatalOperationCancelation;
    }

    public boolean getExitAfterSaving () {
        return mExitAfterSaving;
    }

    public State getState () {
        return mState;
    }

    public boolean getAppIsInForeground () {
        return mAppIsInForeground;
    }

    public TouchMode getTouchMode () {
        return mTouchMode;
    }

    public int getWaveformLength (int waveformPlotWidth) {
        return waveformPlotWidth;
    }

    public MainView getMainView () {
        return mMainView;
    }

    public TipsManager getTipsManager () {
        return mTipsManager;
    }

    public Recording getRecording () {
        return mRecording;
    }

    public PlayBack getPlayback () {
        return mPlayBack;
    }

    /**
     * Sets PAUSED at once on the calling thread, then on the UI thread restores both play buttons'
     * off images, recomputes the enabled states and redraws only the spectrogram area. Because the
     * view work is posted, the playback thread can call this directly.
     */
    public void notifyPlaybackCompleted () {
         mState = State.PAUSED;
         mLogger.v (1,
                    "notifyPlaybackCompleted", "paused");
         runOnUiThread (new Runnable () {
            public void run () {
                ((ImageButton) findViewById (R.id.togglePlay))       .setImageDrawable (
                                                                              mSelf.getResources ()
                                                                                   .getDrawable (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.play_off : R.drawable.play_off_upsidedown));
                ((ImageButton) findViewById (R.id.toggleLoopedPlay)) .setImageDrawable (
                                                                              mSelf.getResources ()
                                                                                   .getDrawable (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.looped_play_off : R.drawable.looped_play_off_upsidedown));
                ((ImageButton) findViewById (R.id.toggleRecordForever)).requestLayout ();
                ((ImageButton) findViewById (R.id.toggleRecordToEnd))  .requestLayout ();
                ((ImageButton) findViewById (R.id.togglePlay))         .requestLayout ();
                ((ImageButton) findViewById (R.id.toggleLoopedPlay))   .requestLayout ();
                enableDisableUIWidgets ();
                mMainView.setNextDrawMode (MainView.NextDrawMode.PAUSED);
                mMainView.invalidateCarefully (mMainView.getSpectrogramBounds ());
            }
         });
        Logger.indent (-1);
    }

    /**
     * Reuses the playback reset so the UI is back in PAUSED before reporting that the chosen audio
     * source is not available.
     */
    public void notifyInvalidAudioSource () {
        notifyPlaybackCompleted ();
        showError               ("Unknown audio source (The lower the OS version, the fewer " +
                                 "sources are accessible). Please choose a different one in " +
                                 "the preferences.");
    }

    /**
     * Delegates to Read.readFile, which receives this activity along with the path.
     */
    protected void readFile (String filePath) {
        Read.readFile (this,
                       filePath);
    }

    /**
     * Maps a section title to its text resource by comparing it against mVersionHistorySections in
     * order. Each branch pre-increments the index, so the nth branch tests entry n. For example,
     * the entry at index 2 matches on the third comparison and returns the third string resource.
     * A title matching no entry returns 0, and adding a section needs both a new array entry and a
     * branch at the same position.
     */
    public static int getVersionHistorySectionResourceName (String versionHistorySectionTitle) {
        int versionHistoryIdx = -1;
        if      (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v4.2.1
                                                   return R.string.versionHistoryHistoryV4_2_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v4.2
                                                   return R.string.versionHistoryHistoryV4_2;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v4.1.1
                                                   return R.string.versionHistoryHistoryV4_1_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v4.1
                                                   return R.string.versionHistoryHistoryV4_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v4.0
                                                   return R.string.versionHistoryHistoryV4_0;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v3.0.1
                                                   return R.string.versionHistoryHistoryV3_0_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v3.0
                                                   return R.string.versionHistoryHistoryV3_0;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v2.0.2
                                                   return R.string.versionHistoryHistoryV2_0_2;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v2.0.1
                                                   return R.string.versionHistoryHistoryV2_0_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v2.0
                                                   return R.string.versionHistoryHistoryV2_0;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v1.1
                                                   return R.string.versionHistoryHistoryV1_1;
        }
        else if (versionHistorySectionTitle.equals (mVersionHistorySections[++versionHistoryIdx])) {  // v1.0
                                                   return R.string.versionHistoryHistoryV1_0;
        }
        return       0;
    }

    /**
     * Adds the nine menu items, with preferences and extras last, or first when
     * mMovePrefsAndExtrasToFront is set. onPrepareOptionsMenu calls it again after removing every
     * item, to apply a changed order.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu (menu);
        if (PreferencesActivity.mMovePrefsAndExtrasToFront == 0) {
            menu                 .add (0, OPEN_ID               , 0, R.string.menu_open)         .setAlphabeticShortcut ('o');
            menu                 .add (0, SAVE_ALL_ID           , 0, R.string.menu_saveAll)      .setAlphabeticShortcut ('s');
            menu                 .add (0, SAVE_SELECTION_ID     , 0, R.string.menu_saveSelection);
            menu                 .add (0, SAVE_PNG_ALL_ID           , 0, R.string.menu_savePNGAll)      .setAlphabeticShortcut ('p');
            menu                 .add (0, SAVE_PNG_SELECTION_ID     , 0, R.string.menu_savePNGSelection);
            menu                 .add (0, OPERATIONS_ID           , 0, R.string.menu_operations)  .setAlphabeticShortcut ('r');
            menu                 .add (0, PLAYBACK_SETTINGS_ID  , 0, R.string.menu_playbackSettings);
            menu                 .add (0, PREFS_ID              , 0, R.string.menu_prefs)        ;
            menu                 .add (0, EXTRAS_ID             , 0, R.string.menu_extras);
        }
        else {
            menu                 .add (0, PREFS_ID              , 0, R.string.menu_prefs)       ;
            menu                 .add (0, EXTRAS_ID             , 0, R.string.menu_extras);
            menu                 .add (0, OPEN_ID               , 0, R.string.menu_open)         .setAlphabeticShortcut ('o');
            menu                 .add (0, SAVE_ALL_ID           , 0, R.string.menu_saveAll)      .setAlphabeticShortcut ('s');
            menu                 .add (0, SAVE_SELECTION_ID     , 0, R.string.menu_saveSelection);
            menu                 .add (0, SAVE_PNG_ALL_ID           , 0, R.string.menu_savePNGAll)      .setAlphabeticShortcut ('p');
            menu                 .add (0, SAVE_PNG_SELECTION_ID     , 0, R.string.menu_savePNGSelection);
            menu                 .add (0, OPERATIONS_ID           , 0, R.string.menu_operations)  .setAlphabeticShortcut ('r');
            menu                 .add (0, PLAYBACK_SETTINGS_ID  , 0, R.string.menu_playbackSettings);
        }
        return true;
    }

    /**
     * Runs before each opening of the menu. Open is always hidden; the other items are hidden
     * while recording, and the four save items are also disabled. Operations is enabled only when
     * a spectrogram exists and has a selection, which is marked by a first selection index other
     * than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu (menu);

        boolean currentlyRecording      = mRecording.getCurrentlyRecording ();
        Recording.RecordingDesc
                recordingDesc           = mRecording.getRecordingDesc ();

        // Set elsewhere when the menu order preference changes. All items are removed and re-added
        // in the new order, and the flag is then cleared so this happens once.
        if (PreferencesActivity.mResetMainMenu) {
            menu.removeItem      (OPEN_ID                );
            menu.removeItem      (SAVE_ALL_ID            );
            menu.removeItem      (SAVE_SELECTION_ID      );
            menu.removeItem      (SAVE_PNG_ALL_ID            );
            menu.removeItem      (SAVE_PNG_SELECTION_ID      );
            menu.removeItem      (OPERATIONS_ID          );
            menu.removeItem      (PLAYBACK_SETTINGS_ID   );
            menu.removeItem      (PREFS_ID               );
            menu.removeItem      (EXTRAS_ID              );

            onCreateOptionsMenu (menu);

            PreferencesActivity.mResetMainMenu = false;
        }

        menu.findItem (OPEN_ID          )
            .setVisible       (false);
            menu.findItem (OPEN_ID          )
                .setEnabled       (false);
        menu.findItem (SAVE_ALL_ID      )
            .setVisible       (! currentlyRecording);
            menu.findItem (SAVE_ALL_ID      )
                .setEnabled       (false);
        menu.findItem (SAVE_SELECTION_ID)
            .setVisible       (!currentlyRecording);
            menu.findItem (SAVE_SELECTION_ID)
                .setEnabled       (false);
        menu.findItem (SAVE_PNG_ALL_ID      )
            .setVisible       (!currentlyRecording);
            menu.findItem (SAVE_PNG_ALL_ID      )
                .setEnabled       (false);
        menu.findItem (SAVE_PNG_SELECTION_ID)
            .setVisible       (!currentlyRecording);
            menu.findItem (SAVE_PNG_SELECTION_ID)
                .setEnabled       (false);
        menu.findItem (OPERATIONS_ID    )
            .setVisible       (!currentlyRecording);
        // getSelection()[0] equal to -1 means nothing is selected.
        menu.findItem        (OPERATIONS_ID)
            .setEnabled       (recordingDesc.mSpectrogram  != null &&
                                               recordingDesc.mSpectrogram.getSelection ()
                                                                         [0]       != -1);
        menu.findItem (PLAYBACK_SETTINGS_ID).setVisible( !currentlyRecording);
        menu.findItem (PREFS_ID            ).setVisible( !currentlyRecording);
        menu.findItem (EXTRAS_ID           ).setVisible( !currentlyRecording);

        return true;
    }

    /**
     * Opens the matching dialog or activity. The preferences screen receives the current
     * button-row height and window height as extras, and its result returns through
     * onActivityResult. Ids not handled here go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Handle item selection
        boolean processed = true;
        switch    (item.getItemId ()) {
            case OPEN_ID        :
                    showDialog (DLOG_OPEN_ID);
                break;
            case SAVE_ALL_ID  :
                showDialog (DLOG_SAVE_ALL_ID);
                break;
            case SAVE_SELECTION_ID:
                showDialog (DLOG_SAVE_SELECTION_ID);
                break;
            case SAVE_PNG_ALL_ID  :
                showDialog (DLOG_SAVE_PNG_ALL_ID);
                break;
            case SAVE_PNG_SELECTION_ID:
                showDialog (DLOG_SAVE_PNG_SELECTION_ID);
                break;
            case PLAYBACK_SETTINGS_ID :
                showDialog (DLOG_PLAYBACK_SETTINGS_ID);
                break;
            case PREFS_ID :
                Intent      i = new Intent                         (this, PreferencesActivity.class);
                            // Heights are read from the live views at the moment the menu item is
                            // chosen.
                            i.putExtra                             ("UIRowHeight",
                                                                    findViewById (R.id.toggleRecordForever).getHeight ());
                            i.putExtra                             ("WindowHeight",
                                                                    findViewById (R.id.mainLayout)         .getHeight ());
                            startActivityForResult                 (i, ACTIVITY_REQUEST_CREATE);
                break;
            case OPERATIONS_ID:
                showDialog (DLOG_OPERATIONS_ID);
                break;
            case TUTORIAL_ID:
                i = new Intent             (this, TutorialActivity.class);
                startActivityForResult     (i, ACTIVITY_REQUEST_CREATE);
                break;
            case FFT_TEST_ID:
                i = new Intent             (this, FFTTestActivity.class);
                startActivityForResult     (i, ACTIVITY_REQUEST_CREATE);
                break;
            case ABOUT_ID:
                mMainView.showSplashScreen ();
                break;
            case EXTRAS_ID:
                showDialog (DLOG_EXTRAS_ID);
                break;
            default :
                processed = super.onOptionsItemSelected (item);
                break;
        }
        return processed;
    }

    /**
     * Back first closes a showing splash screen and counts as handled. Only when no splash is
     * showing does the key reach the superclass.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean processed = true;
        if        (keyCode == KeyEvent.KEYCODE_BACK &&
                   mMainView.splashScreenIsShowing ()      ) {
                mMainView.hideSplashScreen         ();
        }
        else {
            processed = super.onKeyDown (keyCode, event);
        }
        return processed;
    }

    /**
     * Toggles between PAUSED and RECORDING_FOREVER. Stopping saves the preferences and offers the
     * skipped-spectra tip, or the buffer-length tip when showTip returns false for the first.
     * Starting offers the recording-UI tip. If toggleRecord returns false, the state goes back to
     * PAUSED with the off image and the button states are recomputed.
     */
    ImageButton.OnClickListener
            mToggleRecordForeverListener = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            // The state changes first so that enableDisableUIWidgets below sees the new state.
            mState = mState == State.PAUSED ? State.RECORDING_FOREVER : State.PAUSED;
            mLogger.v (1,
                       "mToggleRecordForeverListener",
                       mState == State.RECORDING_FOREVER ? "recording" : "paused");
            enableDisableUIWidgets ();
            mMainView.hideSplashScreen ();
            if (mState == State.PAUSED) {
                PreferencesActivity.writePrefs (mSelf);
                if (!mTipsManager.showTip (TipsManager.TIP_SKIPPED_SPECTRA, false)) {
                    mTipsManager.showTip (TipsManager.TIP_BUFFER_LENGTH, false);
                }
            }
            else {
                mTipsManager.showTip       (TipsManager.TIP_RECORDING_UI, false);
            }
            ImageButton toggleRecordForeverButton = (ImageButton) findViewById            (R.id.toggleRecordForever);
            if (mState == State.PAUSED) {
                toggleRecordForeverButton.
                    setImageDrawable        (mSelf.getResources ()
                                                  .getDrawable (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_off : R.drawable.record_off_upsidedown));
            }
            else {
                toggleRecordForeverButton.
                    setImageDrawable        (mSelf.getResources ()
                                                  .getDrawable (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_on : R.drawable.record_on_upsidedown));
            }
            // toggleRecord receives whether recording should now be on. A false result is treated
            // as a failed start or stop, and the UI is returned to PAUSED.
            if (! mRecording.toggleRecord (mState != State.PAUSED)) {
                mState = State.PAUSED;
                toggleRecordForeverButton.
                    setImageDrawable        (mSelf.getResources ()
                                                  .getDrawable (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_off : R.drawable.record_off_upsidedown));
                enableDisableUIWidgets ();
            }
            // The reminder toast depends on the occasional-help preference and on the shared
            // one-shot flag.
            if (PreferencesActivity.mShowOccasionalHelpMsgs != 0) {
                if (mState == State.RECORDING_FOREVER &&
                    mNeedToShowRecordingUIToast) {
                    mNeedToShowRecordingUIToast = false;
                    showToast (getString (R.string.recordingUIreminderToast), true);
                }
            }
            Logger.indent (-1);
        }
    };
    /**
     * Same flow as the record-forever button for RECORDING_TO_END, except that the tips are
     * offered before the button states are updated. Both buttons share
     * mNeedToShowRecordingUIToast, so only the first recording start of either kind shows the
     * reminder.
     */
    ImageButton.OnClickListener
            mToggleRecordToEndListener = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            mState = mState == State.PAUSED ? State.RECORDING_TO_END : State.PAUSED;
            mMainView.hideSplashScreen ();
            if (mState == State.PAUSED) {
                PreferencesActivity.writePrefs (mSelf);
                if (!mTipsManager.showTip (TipsManager.TIP_SKIPPED_SPECTRA, false)) {
                    mTipsManager.showTip (TipsManager.TIP_BUFFER_LENGTH, false);
                }
            }
            else {
                mTipsManager.showTip       (TipsManager.TIP_RECORDING_UI, false);
            }
            mLogger.v (1,
                       "mToggleRecordToEndListener",
                       mState == State.RECORDING_TO_END ? "recording" : "paused");
            enableDisableUIWidgets ();
            ImageButton toggleRecordToEndButton = (ImageButton) findViewById        (R.id.toggleRecordToEnd);
            if (mState == State.PAUSED) {
                toggleRecordToEndButton.
                    setImageDrawable    (mSelf.getResources ().getDrawable        (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_stop_off : R.drawable.record_stop_off_upsidedown));
            }
            else {
                toggleRecordToEndButton.
                    setImageDrawable    (mSelf.getResources ().getDrawable        (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_stop_on : R.drawable.record_stop_on_upsidedown));
            }
            if (! mRecording.toggleRecord (mState != State.PAUSED)) {
                mState = State.PAUSED;
                toggleRecordToEndButton.
                    setImageDrawable    (mSelf.getResources ().getDrawable        (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.record_stop_off : R.drawable.record_stop_off_upsidedown));
                enableDisableUIWidgets ();
            }
            if (PreferencesActivity.mShowOccasionalHelpMsgs != 0) {
                if (mState == State.RECORDING_TO_END &&
                    mNeedToShowRecordingUIToast) {
                    mNeedToShowRecordingUIToast = false;
                    showToast (getString (R.string.recordingUIreminderToast), true);
                }
            }
            Logger.indent (-1);
        }
    };

    /**
     * Does nothing while the recording is empty. Otherwise it toggles between PAUSED and PLAYING
     * and shows the pause image while playing. Starting calls play(false), the only difference
     * from the looped button's play(true), and scrolls the view to follow playback.
     */
    ImageButton.OnClickListener
            mTogglePlayListener = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            if (mRecording != null &&
                mRecording.getRecordingLength () != 0) {
                mState = mState == State.PAUSED ? State.PLAYING : State.PAUSED;
                mLogger.v (1,
                            "mTogglePlayListener",
                            mState == State.PLAYING ? "playing" : "paused");
                enableDisableUIWidgets ();
                mMainView.hideSplashScreen ();
                ImageButton playButton = (ImageButton) findViewById (R.id.togglePlay);
                if (mState == State.PAUSED) {
                    playButton.
                        setImageDrawable     (mSelf.getResources ()
                                                   .getDrawable    (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.play_off          : R.drawable.play_off_upsidedown));
                }
                else {
                    playButton.
                        setImageDrawable     (mSelf.getResources ()
                                                   .getDrawable    (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.pause              : R.drawable.pause_upsidedown));
                }
                // Only the start is acted on here. On the way back to PAUSED this listener changes
                // the state and the image only.
                if (mState == State.PLAYING) {
                    mPlayBack.play (false);
                    mMainView.scrollPlayback ();
                }
                Logger.indent (-1);
            }
        }
    };
    /**
     * Same flow as the play button for PLAYING_LOOP, starting playback with play(true).
     */
    ImageButton.OnClickListener
            mToggleLoopedPlayListener = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            if (mRecording != null &&
                mRecording.getRecordingLength () != 0) {
                mState = mState == State.PAUSED ? State.PLAYING_LOOP : State.PAUSED;
                mLogger.v (1,
                            "mToggleLoopedPlayListener",
                            mState == State.PLAYING_LOOP ? "playing" : "paused");
                enableDisableUIWidgets ();
                mMainView.hideSplashScreen ();
                ImageButton loopedPlayButton = (ImageButton) findViewById (R.id.toggleLoopedPlay);
                if (mState == State.PAUSED) {
                    loopedPlayButton.
                        setImageDrawable     (mSelf.getResources ()
                                                   .getDrawable    (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.looped_play_off   : R.drawable.looped_play_off_upsidedown));
                }
                else {
                    loopedPlayButton.
                        setImageDrawable     (mSelf.getResources ()
                                                   .getDrawable    (PreferencesActivity.mCurrentlyRightSideUp ? R.drawable.pause              : R.drawable.pause_upsidedown));
                }
                if (mState == State.PLAYING_LOOP) {
                    mPlayBack.play (true);
                    mMainView.scrollPlayback ();
                }
                Logger.indent (-1);
            }
        }
    };

    /**
     * Acts only on a non-empty recording: rewinds the playback position with
     * rewindSelection(true), redraws, and hides any splash screen.
     */
    ImageButton.OnClickListener
            mRewindListener                  = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            if (mRecording != null &&
                mRecording.getRecordingLength () != 0) {
                mPlayBack.rewindSelection (true);
                mMainView.invalidateCarefully ();
                mMainView.hideSplashScreen       ();
            }
        }
    };
    ImageButton.OnClickListener
            mOptionsMenuListener     = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            openOptionsMenu ();
        }
    };
    /**
     * Steps the waveform amplitude scale preference through PreferencesActivity.
     */
    ImageButton.OnClickListener
            mWaveformAmpScaleListener        = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            PreferencesActivity.changeWaveformAmpScale (true);
        }
    };
    /**
     * Changing the time scale also erases the plotting buffer, whose contents depend on that
     * scale.
     */
    ImageButton.OnClickListener
            mWaveformTimeScaleListener       = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            PreferencesActivity.changeWaveformTimeScale (true);
            mRecording         .eraseBufferForPlotting ();
        }
    };
    ImageButton.OnClickListener
            mGainListener             = new ImageButton.OnClickListener () {
        @Override
        public void onClick (View v) {
            mRecording.changeGain (1);
        }
    };

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy) {
    }

    /**
     * Acts only on orientation readings while the activity is settled and PAUSED and the
     * upside-down-when-tilted preference is on. It classifies the tilt and flips once a flipped
     * tilt has been held for TILT_HYSTERESIS_MS without a break. It is synchronized with
     * notifyDoneRotating180, because both update the flip timer and toast flag.
     */
    @Override
    public synchronized void onSensorChanged (SensorEvent event) {
        Sensor sensor           = event.sensor;
        int    sensorType       = sensor.getType ();
        float  []values         = event.values;

        if (mSettledDown                                                  &&
            sensorType                                         == Sensor.TYPE_ORIENTATION                          &&
            PreferencesActivity.mUseUpsideDownUIWhenOrientatedUpsideDown != 0                                              &&
            mState                                         == State.PAUSED        ) {
            int               relevantSensorIdx;
            int               sign;
                // Uses whichever of pitch (index 1) and roll (index 2) is larger in magnitude,
                // with roll's sign inverted so that both map onto the same thresholds. For
                // example, pitch -40 and roll 5 give -40, RIGHT_SIDE_UP; pitch 3 and roll -30 give
                // 30, UPSIDE_DOWN; pitch 5 and roll 8 give -8, FLAT.
                if        (Math.abs (values[1]) > Math.abs (values[2])) {
                    relevantSensorIdx           = 1;
                }
                else {
                    relevantSensorIdx           = 2;
                }
                if        (relevantSensorIdx== 1) {
                    sign = 1;
                }
                else {
                    sign = -1;
                }
            double            value             = values[relevantSensorIdx] * sign;
            Tilt              tilt              = Tilt.FLAT;
            if        (value                     < - 10      ) {
                tilt              = Tilt.RIGHT_SIDE_UP;
            }
            else if   (value                     > 10        ) {
                tilt              = Tilt.UPSIDE_DOWN;
            }

            boolean           flipView          = false;
            // && binds tighter than ||, so this reads as right side up while shown upside down, or
            // upside down while shown right side up. FLAT never flips.
            if (tilt == Tilt.RIGHT_SIDE_UP &&
                ! PreferencesActivity.mCurrentlyRightSideUp                 ||
                tilt == Tilt.UPSIDE_DOWN &&
                  PreferencesActivity.mCurrentlyRightSideUp     ) flipView    = true;
            long    currentTimeMS   = new Date    ().getTime ();
            if (flipView) {
                // Suppose the last non-flip reading came at 0 ms and flipped readings follow at
                // 900 and 2100 ms. The reading at 900 shows the toast, and the one at 2100 is 2100
                // ms past the reset and starts the flip. Any non-flip reading in between resets
                // the timer.
                if        (currentTimeMS - mTimeOfLastTiltFlipMS >= TILT_HYSTERESIS_MS) {
                    mTimeOfLastTiltFlipMS = currentTimeMS;
                    mLogger.v (1,
                               "onSensorChanged", "tilt flip initiated");
                    if (mRecording     != null &&
                        mRecording.getSpectrogram () != null) {
                        mRecording.getSpectrogram ().rotate180 (false,
                                                                tilt == Tilt.RIGHT_SIDE_UP);
                    }
                    else {
                        // Without a spectrogram there is nothing to rotate, so the layout flip is
                        // completed at once.
                        notifyDoneRotating180 (tilt == Tilt.RIGHT_SIDE_UP);
                    }
                    Logger.indent (-1);
                }
                else if (!mTiltFlipToastShown) {
                    mTiltFlipToastShown = true;
                    showToast ("Continue to hold phone with inverted tilt if you wish to flip the " +
                               "display. Display will flip after 2 seconds.", true);
                }
            }
            else {
                // Resetting here means the hold measures continuous time spent in the flipped
                // position.
                mTimeOfLastTiltFlipMS = currentTimeMS;
                mTiltFlipToastShown   = false;
            }
        }
    }

    /**
     * Completes a flip. It records the new orientation, rebuilds the layout with the matching
     * images, restarts the flip timer so that another flip needs a fresh hold, closes the
     * determinate progress dialog, and then tells the spectrogram, if any, that the flip is
     * finished.
     */
    public synchronized void notifyDoneRotating180 (boolean justRotatedRightSideUp) {
        mLogger.v (1,
                   "notifyDoneRotating180", Boolean.toString (justRotatedRightSideUp) + " ");
        PreferencesActivity.setTiltOrientation    (justRotatedRightSideUp);
        readPrefs              (false);
        setupLayout            ();
        initLayout             ();
        mTimeOfLastTiltFlipMS  = new Date ().getTime ();
        mTiltFlipToastShown    = false;
        closeDeterminateProgressDialog ();
        if (mRecording     != null &&
            mRecording.getSpectrogram () != null) {
            mRecording.getSpectrogram  ().notifyDoneRotating180 ();
        }
        Logger.indent (-1);
    }

    /**
     * No flag file and no preferences file means a new installation. No flag file but an existing
     * preferences file means an upgrade. An existing flag file shows nothing. Any failure, such as
     * the package lookup throwing, also shows nothing.
     */
    private void showFirstTimeDialog () {
        try {
            String[]      allFiles = fileList ();
            boolean       foundPrefsFile = false;
            for (String   filename: allFiles) {
                if (filename.equals (PreferencesActivity.mPrefsFilename)) {
                    foundPrefsFile = true;
                    break;
                }
            }
            PackageManager      pm = getPackageManager ();
            PackageInfo         pi = pm.getPackageInfo (
                                       getApplication ().getPackageName (),
                                       0);
            // The flag file name is the installed version name with dots replaced by underscores,
            // plus _version.txt. For example, 1.0 becomes 1_0_version.txt, so each new version
            // name needs its own flag file.
            String            firstTimeThisVersionFlagFilename =
                pi.versionName.replace (".", "_");
            firstTimeThisVersionFlagFilename += "_version.txt";
            boolean           foundVersionFile = false;
            for (String   filename: allFiles) {
                if (filename.equals (firstTimeThisVersionFlagFilename)) {
                    foundVersionFile = true;
                    break;
                }
            }
            // The preferences file tells a new installation apart from an upgrade only when no
            // flag file exists for the current version.
            if (!foundVersionFile) {
                if (!foundPrefsFile) {
                    showDialog (DLOG_NEW_INSTALLATION_ID);
                }
                else {
                    showDialog (DLOG_UPGRADE_ID);
                }
            }
        } catch (Exception e) {
            e.getMessage ();
        }
    }

    /**
     * Creates the flag file that showFirstTimeDialog looks for, containing its own name and a
     * newline, using the same name rule. Errors are ignored, so if writing fails the welcome
     * appears again on the next resume.
     */
    private void writeFirstTimeThisVersionFlagFilename () {
        try {
            PackageManager      pm = getPackageManager ();
            PackageInfo         pi = pm.getPackageInfo (
                                       getApplication ().getPackageName (),
                                       0);
            String firstTimeThisVersionFlagFilename =
                pi.versionName.replace (".", "_");
            firstTimeThisVersionFlagFilename += "_version.txt";
            BufferedOutputStream  bos =
                new BufferedOutputStream (
                    openFileOutput (
                        firstTimeThisVersionFlagFilename,
                        Context.MODE_WORLD_READABLE));
            bos.write (firstTimeThisVersionFlagFilename.getBytes ());
            bos.write ('\n');
            bos.flush ();
            bos.close ();
        } catch (Exception e) {}
    }

    /**
     * When savingAppState is true, the existing app-state file is deleted and its fixed name
     * replaces filename. In either case the name is cleaned by Read.cleanupFilename and .wav is
     * appended before Write.writeWAVFile receives the recording description.
     */
    private void saveFile
                (String  filename,
                 boolean saveAll,
                 boolean savingAppState,
                 boolean showProgressDialog) {
        if (savingAppState) {
            Write.deleteAppStateFile ();
            filename = Read.mAppStateFilename;
        }
        filename = Read.cleanupFilename (filename) + ".wav";
        Write.writeWAVFile (this,
                            filename,
                            mRecording.getRecordingDesc (),
                            saveAll,
                            false,
                            showProgressDialog);
    }

    /**
     * Cleans the name, appends .png, and passes the recording description to Write.writePNGFile
     * along with whether the whole recording or only the selection is drawn.
     */
    private void  savePNG
                            (String  filename,
                             boolean saveAll) {
        filename = Read.cleanupFilename (filename) + ".png";
        Write.writePNGFile               (this,
                                          filename,
                                          mRecording.getRecordingDesc (),
                                          saveAll);
    }

    /**
     * Holder passed between instances. mMainActivity is set only by onSaveInstanceState, so
     * onCreate can finish that earlier activity; the handover through
     * onRetainNonConfigurationInstance passes null.
     */
    public static class AppState {

        MainActivity            mMainActivity;
        Recording               mRecording;
        PlayBack                mPlayBack;

        AppState                (MainActivity mainActivity, Recording recording, PlayBack playBack) {
            mMainActivity    = mainActivity;
            mRecording       = recording;
            mPlayBack        = playBack;
        }

    }

    /**
     * Installed as the default handler in onCreate. It writes an error log, then hands the
     * exception on to the handler that was in place before the first one was installed, which
     * ends the process.
     */
    public static class MAUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured at construction. Each activity instance creates one of these, so a previous
         * default that is already this type is unwrapped to its own previous handler, and the
         * chain stays one step long however many instances install themselves.
         */
        private final Thread.UncaughtExceptionHandler mPreviousHandler;

        MAUncaughtExceptionHandler () {
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler ();
            mPreviousHandler = (h instanceof MAUncaughtExceptionHandler) ? ((MAUncaughtExceptionHandler) h).mPreviousHandler : h;
        }

        @Override
        public void uncaughtException (Thread t, Throwable e) {
            Write.writeErrLog ("Uncaught Exception", e);
            // With no previous default handler, the exception ends here once the log has been
            // written.
            if (mPreviousHandler != null) {
                mPreviousHandler.uncaughtException (t, e);
            }
        }
    }

}
