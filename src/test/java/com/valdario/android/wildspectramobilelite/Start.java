/*
 * Builds the launch intent from the wav system property, takes MainActivity through setup, then
 * gives the main looper and background threads about five seconds to work. It then draws the
 * window's root view into a bitmap, saves it as a PNG and prints a one-line summary. The summary
 * gives the activity's state, whether it is finishing, the title of any showing dialog, and the
 * screen size.
 */
package com.valdario.android.wildspectramobilelite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn -q test -Dtest=Start` launches MainActivity under Robolectric from the launcher
 * intent (or, with -Dwav=PATH, with ACTION_VIEW on that file), lets its threads work, writes the
 * window to target/screen.png and prints the activity's state. Surefire does not run it by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        Intent intent;
        // A missing or empty wav property starts the app as the launcher would.
        if (wav == null || wav.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(wav)), "audio/wav");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Fifty rounds, each advancing the main looper's clock by 100 ms and then sleeping 100 ms
        // of wall time. The idle runs delayed main-thread posts, and the sleep lets real worker
        // threads progress between them.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A dialog title is printed only when the latest dialog exists and is still showing;
        // otherwise the summary says none.
        System.out.println("Activity: " + activity.getClass().getSimpleName()
                + ", state " + activity.getState()
                + ", finishing " + activity.isFinishing()
                + ", dialog " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        ? "'" + ShadowDialog.getLatestDialog().getWindow().getAttributes().getTitle() + "' showing" : "none")
                + "; screen " + root.getWidth() + "x" + root.getHeight() + " written to " + png.getAbsolutePath());
    }
}
