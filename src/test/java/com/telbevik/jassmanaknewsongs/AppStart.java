/*
 * Starts the launcher activity, waits until its list has at least one row, and lays the window out
 * at 480 by 800 pixels. It then prints the screen's title and row titles and saves a drawing of
 * the window as a PNG. Host.install runs first so that the service intents and binder answers are
 * registered before the activity starts.
 */
package com.telbevik.jassmanaknewsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its launcher does, under Robolectric: opens Audio316988, prints its title and
 * list, and writes target/Audio316988.png. Run alone with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void opensTheLauncherScreen() throws IOException {
        Host.install();
        ActivityController<Audio316988> controller = Robolectric.buildActivity(Audio316988.class).setup();
        Audio316988 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // runUntil keeps delivering service intents and idling the main looper; the assertion
        // fails if the list is still empty after ten seconds.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the decor view the same size as the
        // bitmap it is drawn into, so the picture holds the whole screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        System.out.println("Screen: " + activity.getTitle());
        // Only laid-out children are printed, which means the rows that fit in 800 pixels rather
        // than every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and each run overwrites the picture; PNG
        // is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/Audio316988.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/Audio316988.png");
    }
}
