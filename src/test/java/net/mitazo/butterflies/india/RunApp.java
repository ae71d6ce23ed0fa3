/*
 * Launches the app's navigation screen under Robolectric with native graphics and renders its
 * window to a PNG file. Drawing needs the stub server running, the main looper idle and the decor
 * view measured and laid out, in that order, before the draw happens.
 */
package net.mitazo.butterflies.india;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;


/**
 * Starts the app under Robolectric: the stub server, MainApplication and the launcher activity,
 * then writes the first screen to target/screen.png. Run with
 * mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestCase {

    @Test
    public void run() throws Exception {
        startServer();
        // setup drives the activity through create, start and resume.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        // Runs queued main-thread work, such as list loads, so that it shows up in the drawing.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // The window is sized by hand to match the 1080x1920 bitmap; without this the views have
        // no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the project root
        // under Maven.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("First screen written to " + out.getAbsolutePath());
    }
}
