/*
 * Starts the app in Robolectric the way the launcher would, after WithStandInServer's class setup
 * has pointed the server settings at its StubServer. The package manager's launch intent names the
 * launcher activity, which is built from that intent, set up and made visible. Its decor view is
 * then measured, laid out and drawn into a 480 × 800 bitmap. Its visible texts are printed depth
 * first, and the bitmap is written as a PNG under target/.
 */
package cn.rongcloud.rce;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: the stand-in server on this machine (WithStandInServer), then the program as
 * Android starts it (the manifest's Application, then its launcher activity). Prints the first
 * screen's visible texts and saves a picture of it in app/target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTheProgram extends WithStandInServer {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + server.baseUrl());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The activity started is whichever one the manifest declares as the launcher for this
        // package, not a class named in the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass turns the class name from the intent into an Activity class that
        // buildActivity can take, and it throws ClassCastException if the named class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through its lifecycle up to resumed. visible attaches its
        // window, so the decor view can be drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("first screen: " + launcher.getName());

        // The picture is taken before the texts are printed. The printed texts therefore come from
        // a screen already laid out at 480 × 800.
        Bitmap picture = picture(activity);
        printTexts(activity.getWindow().getDecorView());
        System.out.println("picture: " + save(picture, "start-screen.png").getAbsolutePath());
    }

    /** The screen drawn at 480 × 800 (in a test with GraphicsMode NATIVE). */
    public static Bitmap picture(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // EXACTLY fixes the root at 480 wide and 800 tall, whatever its layout params ask. layout
        // then places it at the origin with that size, so the bitmap of the same size holds the
        // whole screen unscaled.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // ARGB_8888 takes 4 bytes a pixel, so this bitmap holds 480 × 800 × 4 = 1,536,000 bytes.
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    /** Saves the picture in app/target/. */
    public static File save(Bitmap picture, String name) throws IOException {
        // The relative path resolves against the working directory, so target/ must already exist
        // there, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the written file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE skips its whole
     * subtree, so texts under a GONE or INVISIBLE parent are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with text prints that text. An empty one with a hint prints the hint in
            // brackets, for example "[Password]". One with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
