/*
 * A single test that starts the launcher through Launch.start, prints each list row's text fields,
 * then draws the whole window into a bitmap and saves it as a PNG.
 */
package com.quarizo.draw.kids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the launcher in Robolectric as a device starts it, prints the
 * lesson rows and writes the screen to the PNG named by the system property shot.file. Its name
 * keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BannerAdActivity activity = Launch.start().get();
        System.out.println(activity.getTitle());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Map rows are lesson rows and show text, text2, ratedescr and lock; any other row is
            // printed as the header.
            System.out.println(row instanceof Map ? ((Map<?, ?>) row).get("text") + " | " + ((Map<?, ?>) row).get("text2")
                    + " | " + ((Map<?, ?>) row).get("ratedescr") + " | lock " + ((Map<?, ?>) row).get("lock") : "More apps (header)");
        }
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes drawing produce real pixels in this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // shot.file must be set: when it is unset, getProperty returns null and the
        // FileOutputStream constructor throws. PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot.file"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + System.getProperty("shot.file"));
    }
}
