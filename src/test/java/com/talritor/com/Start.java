/*
 * Runs as a single JUnit test, so the build's test task also serves as the launcher. The launcher
 * class is looked up at run time from the manifest's launch intent rather than named in the code.
 * Host is built before the activity and run after setup, and the main looper is idled before
 * layout so that posted work shows up. The view tree is then laid out at a fixed 480×800, its
 * labels are printed, and it is drawn into a bitmap of the same size.
 */
package com.talritor.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (README): Robolectric is the host. It runs the stream-server stand-in, opens the manifest's launcher activity, plays the
 * system's part for the services (Host), prints the action bar title and every grid label, and saves a PNG of the
 * screen to the path in -Dscreenshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // start returns at once if a server is already running, and the port comes from
        // "stream.port" or 8737.
        StreamServer.start(StreamServer.port());
        Host host = new Host(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, and
        // then this line throws a NullPointerException.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent lets the activity see the same intent a real launch would give
        // it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        host.run();
        // Runs messages queued by the activity and by the host's services before the screen is
        // measured.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // The exact 480×800 specs match the bitmap below, so the drawing fills it without scaling.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // A SherlockActivity keeps its title in the support action bar; any other activity falls
        // back to its own title.
        CharSequence title = activity instanceof SherlockActivity
                ? ((SherlockActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Title: " + title);
        printLabels(screen);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and its parent directory must
        // exist or FileOutputStream throws.
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path);
    }

    /**
     * AdapterView is tested before ViewGroup because it is one too. Its cells are built from the
     * adapter rather than taken from its children, so every item is printed, numbered from 1, even
     * items not laid out on screen.
     */
    private static void printLabels(View view) {
        if (view instanceof AdapterView) {
            AdapterView<?> grid = (AdapterView<?>) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                System.out.println("Label " + (i + 1) + ": " + textOf(cell));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printLabels(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Depth first, the first TextView found wins (buttons count, as they extend TextView); a cell
     * without one gives null, which prints as "null".
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
