package com.mivorio.dev380672.app439200;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity, prints the rows it
 * shows and writes a picture of the screen to target/screen.png. Not part of the test run;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.documents);
        System.out.println("MainActivity shows " + list.getChildCount() + " of "
                + list.getAdapter().getItemCount() + " documents:");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's view is a TextView holding the document name.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup() has laid it out. NATIVE graphics mode makes
        // draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails to open if target
        // does not exist.
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
